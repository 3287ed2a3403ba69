/*
 * Turns a per-metric yes/no test, supplied by subclasses through shouldShowMetric, into visibility
 * for each data-model index. A whole-set change re-tests every index, while a changed or inserted
 * subscription re-tests only that index. Removals, moves, dataset changes and quantum changes do
 * nothing, because the decision depends only on the metric and not on data values. Each test looks
 * up the index's metric in the data model and then calls showIndex or hideIndex.
 */
package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.util.subscription.ASubscriptionSetRemovalFilter;
import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * Helper class to convert a simple per-metric view test into a view filter.
 * 
 */
public abstract class ASubscriptionSetMetricBasedRemovalFilter extends ASubscriptionSetRemovalFilter
{

    ///
    /// ASubscriptionSetRemovalFilter implementation
    ///

    @Override
    protected void noticeEntireSetChanged() throws InvalidEventMarkerException
    {
        updateAllSubscriptions();
    }

    @Override
    protected final void noticeSubscriptionChanged(int dataModelID) throws InvalidEventMarkerException
    {
        updateSubscription(dataModelID);
    }

    @Override
    protected void noticeSubscriptionInserted(int dataModelID) throws InvalidEventMarkerException
    {
        updateSubscription(dataModelID);
    }

    protected final void noticeSubscriptionRemoved(int dataModelIndex)
    {
        // no-op.
    }

    protected final void noticeSubscriptionMoved(int oldDataModelIndex, int newDataModelIndex)
    {
        // no-op.
    }

    protected void noticeDatasetChanged(int dataModelIndex)
    {
        // no-op.
    }

    protected void noticeQuantumChanged(long quantum)
    {
        // no-op.
    }

    ///
    /// own private methods
    ///

    private void updateAllSubscriptions() throws InvalidEventMarkerException
    {
        // The count is read once, and indices 0 to count-1 are tested; an empty model makes no
        // calls.
        int count = getDataModel().ISubscriptionSetDataModel_getSubscriptionCount();
        for (int dataModelID = 0; dataModelID < count; ++dataModelID)
        {
            updateSubscription(dataModelID);
        }
    }

    private void updateSubscription(int dataModelID) throws InvalidEventMarkerException
    {
        Metric metric = getDataModel().ISubscriptionSetDataModel_getMetricForSubscription(dataModelID);
        // Hiding is applied as well as showing, so an index that was shown earlier becomes hidden
        // when the test now fails.
        if (shouldShowMetric(metric))
        {
            showIndex(dataModelID);
        }
        else
        {
            hideIndex(dataModelID);
        }
    }

    /**
     * Converted into a metric-based query.
     */
    protected abstract boolean shouldShowMetric(Metric metric);
}
