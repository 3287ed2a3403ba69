/*
 * Wraps a CurrentValueSubscriptionSetFilter, built from the given metrics, in the journaled
 * adapter, and takes the event pump and aging window from the monitor. Changes to the included
 * metrics are not applied directly: they are packaged as a runnable and handed to
 * wrapAndCallOnEventPumpThread.
 */
package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetFilterAdapter;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Journaled version of {@link CurrentValueSubscriptionSetFilter}
 */
public final class JournaledCurrentValueSubscriptionSetFilter extends JournaledSubscriptionSetFilterAdapter
{
    public JournaledCurrentValueSubscriptionSetFilter( IModuleFeedbackChannel feedback, ISubscriptionSetMonitor monitor,
                                                       Metric[] metrics ) {
        super(feedback, monitor.ISubscriptionSetMonitor_getEventPump(), monitor.ISubscriptionSetMonitor_getAgingWindowInMilliseconds(),
              new CurrentValueSubscriptionSetFilter( metrics ));
    }

    private CurrentValueSubscriptionSetFilter getCurrentValueSubscriptionSetFilter() {
        // The cast holds because the constructor gave the superclass a
        // CurrentValueSubscriptionSetFilter.
        return (CurrentValueSubscriptionSetFilter) getAdaptedFilter();
    }

    public void setIncludedMetrics( final Metric[] metrics ) {
        wrapAndCallOnEventPumpThread(new IFilterRunnable() {
            public void IFilterRunnable_run() throws InvalidEventMarkerException {
                // The checked InvalidEventMarkerException is declared on the runnable rather than
                // on setIncludedMetrics, so callers of the outer method never handle it.
                getCurrentValueSubscriptionSetFilter().setIncludedMetrics(metrics);
            }
        });
    }
}
