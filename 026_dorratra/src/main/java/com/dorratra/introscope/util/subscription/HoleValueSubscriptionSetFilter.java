/*
 * Hides every subscription whose value count equals its hole value count and shows the rest, using
 * hideIndex and showIndex from the ASubscriptionSetDataBasedRemovalFilter superclass. A whole-set
 * change or a quantum change re-checks every index, while an insertion or a dataset change
 * re-checks only the index it names.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * This class hides any subscriptions whose values have only "hole" values.
 */
public final class HoleValueSubscriptionSetFilter extends ASubscriptionSetDataBasedRemovalFilter
{
    protected void noticeEntireSetChanged() throws InvalidEventMarkerException
    {
        updateAllSubscriptions();
    }

    protected void noticeSubscriptionInserted(int index) throws InvalidEventMarkerException
    {
        updateSubscription(index);
    }

    protected void noticeDatasetChanged(int index) throws InvalidEventMarkerException
    {
        updateSubscription(index);
    }

    protected void noticeQuantumChanged(long quantum) throws InvalidEventMarkerException
    {
        updateAllSubscriptions();
    }

    private void updateAllSubscriptions() throws InvalidEventMarkerException
    {
        int count = getDataModel().ISubscriptionSetDataModel_getSubscriptionCount();

        for (int i = 0; i < count; i++)
        {
            updateSubscription(i);
        }
    }

    private void updateSubscription(int index) throws InvalidEventMarkerException
    {
        int valueCount = getDataModel().ISubscriptionSetDataModel_getValueCount(index);
        int holeValueCount = getDataModel().ISubscriptionSetDataModel_getHoleValueCount(index);

        // Equality also covers a subscription with no values: 0 values and 0 holes hides it, 4
        // values and 4 holes hides it, and 4 values with 1 hole shows it.
        if (valueCount == holeValueCount)
        {
            hideIndex(index);
        }
        else
        {
            showIndex(index);
        }
    }

}
