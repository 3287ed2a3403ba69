package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.util.subscription.ASubscriptionSetRemovalFilter;
import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * <p>
 * Subscription data model filter. Filters out all subscriptions not having a current value, unless their metric is in
 * an explicit set of included metrics.
 * </p>
 */
public final class CurrentValueSubscriptionSetFilter extends ASubscriptionSetRemovalFilter
{
    ///
    /// fields
    ///

    /** metrics to consider during filtering, or "null". */
    private Metric[] fIncludedMetrics;

    ///
    /// ctor/dtor
    ///

    /**
     * Create one with the given included metrics.
     */
    public CurrentValueSubscriptionSetFilter(Metric[] includedMetrics)
    {
        // The array is kept by reference; null means no metric is force-included.
        fIncludedMetrics = includedMetrics;
    }

    ///
    /// public
    ///

    /**
     * Set the metrics to consider during filter, and recompute all visible subscriptions.
     */
    public void setIncludedMetrics(Metric[] metrics) throws InvalidEventMarkerException
    {
        fIncludedMetrics = metrics;
        // Visibility is recomputed at once because the included set decides which subscriptions
        // without a current value still show.
        updateAllSubscriptions();
    }

    /// 
    /// private
    /// 

    private boolean isIncludedMetric(Metric metric)
    {
        // With no included array, every metric counts as not included, so only subscriptions with
        // a current value show.
        if (fIncludedMetrics != null)
        {
            for (Metric element : fIncludedMetrics)
            {
                if (element.equals(metric))
                {
                    return true;
                }

            }
            return false;
        }
        else
        {
            return false;
        }
    }

    ///
    /// ASubscriptionSetRemovalFilter implementation
    ///

    @Override
    protected void noticeEntireSetChanged() throws InvalidEventMarkerException
    {
        updateAllSubscriptions();
    }

    @Override
    protected void noticeSubscriptionChanged(int dataModelIndex) throws InvalidEventMarkerException
    {
        updateSubscription(dataModelIndex);
    }

    @Override
    protected void noticeSubscriptionInserted(int dataModelIndex) throws InvalidEventMarkerException
    {
        updateSubscription(dataModelIndex);
    }

    @Override
    protected final void noticeSubscriptionRemoved(int dataModelIndex)
    {
        // no-op.
    }

    @Override
    protected final void noticeSubscriptionMoved(int oldDataModelIndex, int newDataModelIndex)
    {
        // no-op.
    }

    @Override
    protected void noticeDatasetChanged(int dataModelIndex) throws InvalidEventMarkerException
    {
        // New data may make the latest value present or absent, so this index is re-tested.
        updateSubscription(dataModelIndex);
    }

    @Override
    protected void noticeQuantumChanged(long quantum) throws InvalidEventMarkerException
    {
        // A new quantum can change every subscription's latest value, so all are re-tested.
        updateAllSubscriptions();
    }

    private void updateAllSubscriptions() throws InvalidEventMarkerException
    {
        int count = getDataModel().ISubscriptionSetDataModel_getSubscriptionCount();

        for (int dataModelID = 0; dataModelID < count; ++dataModelID)
        {
            updateSubscription(dataModelID);
        }
    }

    private void updateSubscription(int dataModelID) throws InvalidEventMarkerException
    {
        // if we have data...
        if (getDataModel().ISubscriptionSetDataModel_hasData(dataModelID))
        {
            // and the most recent value...
            long quantum = getDataModel().ISubscriptionSetDataModel_getLatestQuantumForSubscription(dataModelID);
            // Only the latest quantum counts; an older present value does not keep a subscription
            // visible.
            IMetricDataValue latestValue = getDataModel().ISubscriptionSetDataModel_getQuantumValueForSubscription(
                dataModelID, quantum);

            // is not absent...
            if (latestValue.dataIsAbsent() == false)
            {
                // then pass it through.
                showIndex(dataModelID);
                return;
            }
        }

        // No data, or an absent latest value: the subscription shows only if its metric is in the
        // included set.
        Metric metric = getDataModel().ISubscriptionSetDataModel_getMetricForSubscription(dataModelID);
        if (isIncludedMetric(metric))
        {
            // must include the metric to see it.
            showIndex(dataModelID);
        }
        else
        {
            hideIndex(dataModelID);
        }
    }

    ///
    /// Object overrides
    ///

    public Object clone()
    {
        CurrentValueSubscriptionSetFilter result = (CurrentValueSubscriptionSetFilter) super.clone();
        // The array is copied so the clone keeps its own included set; the Metric elements
        // themselves are shared.
        result.fIncludedMetrics = fIncludedMetrics == null ? null : (Metric[]) fIncludedMetrics.clone();
        return result;
    }
}
