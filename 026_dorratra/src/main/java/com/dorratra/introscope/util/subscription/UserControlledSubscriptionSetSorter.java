package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * <p>
 * User-controlled ordering object. Allows programmatic reordering of data, without regard to its contents.
 * </p>
 */
public final class UserControlledSubscriptionSetSorter extends ASubscriptionSetSorter
{

    ///
    /// ASubscriptionSetSorter implementation
    ///

    protected boolean dataValuesAffectOrdering()
    {
        // Order changes only through moveSubscription, never because data values change.
        return false;
    }

    /**
     * Nothing is recomputed on model events; ordering is left to moveSubscription.
     */
    protected void noticeEntireSetChanged()
    {
        // no-op
    }

    protected void noticeSubscriptionChanged(int dataModelIndex)
    {
        // no-op
    }

    protected void noticeSubscriptionInserted(int dataModelIndex)
    {
        // no-op
    }

    protected void noticeSubscriptionRemoved(int dataModelIndex)
    {
        // no-op
    }

    protected void noticeSubscriptionMoved(int oldDataModelIndex, int newDataModelIndex)
    {
        // no-op
    }

    protected void noticeDatasetChanged(int dataModelIndex)
    {
        // no-op
    }

    protected void noticeQuantumChanged(long quantum)
    {
        // no-op
    }

    ///
    /// public
    ///

    public void moveSubscription(Metric metric, int sourceViewIndex, int targetViewIndex)
            throws InvalidEventMarkerException
    {
        // Abort if the source index no longer maps to a subscription.
        if( (ISubscriptionSetDataModel_getSubscriptionCount() > sourceViewIndex) == false)
            return;

        // Only move if the source index still maps to the given metric;
        // otherwise the operation is disregarded.
        Metric targetMetric = ISubscriptionSetDataModel_getMetricForSubscription(sourceViewIndex);
        // A request whose source slot now holds a different metric is stale and is ignored.
        if( targetMetric.equals(metric) )
        {
            // moveMapping takes a data model index, so the source view index is converted first,
            // while the event reports view indices.
            moveMapping(viewToDataModel(sourceViewIndex), targetViewIndex);
            fireSubscriptionMoved(sourceViewIndex, targetViewIndex);
        }
    }

}
