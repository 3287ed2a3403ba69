/*
 * Wraps a TopNSubscriptionSetFilter in the journaled adapter, with the event pump and aging window
 * taken from the monitor. Replacing the filter settings is deferred into a runnable given to
 * wrapAndCallOnEventPumpThread.
 */
package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetFilterAdapter;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Journaled version of {@link TopNSubscriptionSetFilter}
 */
public final class JournaledTopNSubscriptionSetFilter extends JournaledSubscriptionSetFilterAdapter
{
    public JournaledTopNSubscriptionSetFilter( final IModuleFeedbackChannel feedback,
                                               final ISubscriptionSetMonitor monitor, final TopNFilter filterSettings ) {
        super(feedback, monitor.ISubscriptionSetMonitor_getEventPump(), 
              monitor.ISubscriptionSetMonitor_getAgingWindowInMilliseconds(),
              new TopNSubscriptionSetFilter(filterSettings));
    }

    public TopNSubscriptionSetFilter getTopNSubscriptionSetFilter() {
        // This getter is public, unlike the getters in the other journaled wrappers, so callers
        // can reach the wrapped filter's own public methods such as addFilterListenerWithRewind.
        return (TopNSubscriptionSetFilter) getAdaptedFilter();
    }

    public void setFilterSettings( final TopNFilter filterSettings ) {
        wrapAndCallOnEventPumpThread(new IFilterRunnable() {
            public void IFilterRunnable_run() throws InvalidEventMarkerException {
                // Passing settings equal to the current ones changes nothing, because
                // setFilterSettings compares them with equals before acting.
                getTopNSubscriptionSetFilter().setFilterSettings(filterSettings);
            }
        });
    }
}
