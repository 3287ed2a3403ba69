/*
 * Wraps a DataValueSubscriptionSetSorter in the journaled adapter, using the event pump and aging
 * window read from the monitor. The sort direction is never flipped directly: each change is
 * captured in a runnable and passed to wrapAndCallOnEventPumpThread.
 */
package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetFilterAdapter;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Journaled version of {@link DataValueSubscriptionSetSorter}
 */
public final class JournaledDataValueSubscriptionSetSorter extends JournaledSubscriptionSetFilterAdapter
{
    public JournaledDataValueSubscriptionSetSorter( final IModuleFeedbackChannel feedback,
                                                    final ISubscriptionSetMonitor monitor,
                                                    final boolean useIncreasingOrder ) {
        super(feedback, monitor.ISubscriptionSetMonitor_getEventPump(), 
              monitor.ISubscriptionSetMonitor_getAgingWindowInMilliseconds(),
              new DataValueSubscriptionSetSorter( useIncreasingOrder ));
    }

    private DataValueSubscriptionSetSorter getDataValueSubscriptionSetSorter() {
        // The cast is valid only because the constructor passed a DataValueSubscriptionSetSorter
        // to the superclass.
        return (DataValueSubscriptionSetSorter) getAdaptedFilter();
    }

    public void setUseIncreasingOrder( final boolean useIncreasingOrder ) {
        wrapAndCallOnEventPumpThread(new IFilterRunnable() {
            public void IFilterRunnable_run() throws InvalidEventMarkerException {
                // The parameter is final so the anonymous runnable can capture it. The sorter's
                // setter runs only when the adapter invokes this runnable, not during the call to
                // setUseIncreasingOrder.
                getDataValueSubscriptionSetSorter().setUseIncreasingOrder(useIncreasingOrder);
            }
        });
    }
}
