package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.util.subscription.SubscriptionSetFilterAdapter;
import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * Filter designed to capture the current metrics of the subscription set.
 */
public class SnapshotSubscriptionSetFilter extends SubscriptionSetFilterAdapter
{

    /**
     * @return Metric[] an array of Metric s the same length as the number of subscriptions
     *         and each Metric is identical to the Metric for the equivelant subscription
     */
    public Metric[] snapshotMetrics() throws InvalidEventMarkerException {
        // The count is read once. The result has exactly that many entries, in subscription order,
        // and an empty set gives an empty array.
        int count = ISubscriptionSetDataModel_getSubscriptionCount();
        Metric[] results = new Metric[count];

        for(int i = 0;i < count ; i++ )
            results[i] = ISubscriptionSetDataModel_getMetricForSubscription( i );

        return results;
    }
}
