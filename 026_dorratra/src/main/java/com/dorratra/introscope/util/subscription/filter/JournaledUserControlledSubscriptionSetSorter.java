/*
 * Wraps a UserControlledSubscriptionSetSorter in the journaled adapter; its only constructor
 * inputs from outside are the feedback channel and the monitor's event pump and aging window.
 * Manual reordering requests are not applied immediately but wrapped in a runnable for
 * wrapAndCallOnEventPumpThread.
 */
package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetFilterAdapter;
import com.dorratra.introscope.util.subscription.UserControlledSubscriptionSetSorter;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Journaled version of {@link UserControlledSubscriptionSetSorter}
 */
public final class JournaledUserControlledSubscriptionSetSorter extends JournaledSubscriptionSetFilterAdapter
{
    public JournaledUserControlledSubscriptionSetSorter( final IModuleFeedbackChannel feedback,
                                                         final ISubscriptionSetMonitor monitor ) {
        super(feedback, monitor.ISubscriptionSetMonitor_getEventPump(), 
              monitor.ISubscriptionSetMonitor_getAgingWindowInMilliseconds(),
              new UserControlledSubscriptionSetSorter());
    }

    private UserControlledSubscriptionSetSorter getUserControlledSubscriptionSetSorter()
    {
        // The cast depends on the constructor having supplied a
        // UserControlledSubscriptionSetSorter to the superclass.
        return (UserControlledSubscriptionSetSorter) getAdaptedFilter();
    }

    public void moveSubscription( final Metric metric, final int srcIndex, final int destIndex ) {
        wrapAndCallOnEventPumpThread(new IFilterRunnable() {
            public void IFilterRunnable_run() throws InvalidEventMarkerException {
                // The metric and both indexes are captured when moveSubscription is called and
                // forwarded unchanged once the adapter runs the runnable.
                getUserControlledSubscriptionSetSorter().moveSubscription( metric, srcIndex, destIndex );
            }
        });
    }
}
