package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.util.subscription.ASubscriptionSetSorter;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.event.InvalidEventMarkerException;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Subscription data model sorter. Sorts the subscriptions by their current data value, in increasing or decreasing
 * order.
 * </p>
 */
public final class DataValueSubscriptionSetSorter extends ASubscriptionSetSorter
{
    ///
    /// constants
    ///

    /** a Double used for places where NaN would otherwise reside. */
    private static final Double kDoubleNotANumber = new Double(Double.NaN);

    /** fallback DataValueItem so we don't have to deal with nulls. */
    private static final DataValueItem kFallbackDataValueItem = new DataValueItem(kDoubleNotANumber, "", true);

    ///
    /// fields
    ///

    /** wrapper for the data model we're sorting. Note: never null. */
    private final DataModelList fDataModelListWrapper;

    /**
     * True if the sorting should be done in Increasing order, false for decreasing order 
     */
    private boolean fUseIncreasingOrder;

    /** If an InvalidEventMarkerException occured in the callees */
    private InvalidEventMarkerException fInvalidEventMarkerException;

    ///
    /// ctor/dtor
    ///

    /**
     * Create one with a given sorting order
     * @param useIncreasingOrder True if the sorting should be done in Increasing order, false for decreasing order 
     */
    public DataValueSubscriptionSetSorter(boolean useIncreasingOrder)
    {
        // cache the settings
        fUseIncreasingOrder = useIncreasingOrder;
        // prepare the sort data model
        fDataModelListWrapper = new DataModelList();
        // sort is performed when this works as data model listener
    }

    ///
    /// public
    ///
    /**
     * Update the sorting order
     * @param useIncreasingOrder True if the sorting should be done in Increasing order, false for decreasing order 
     */
    public void setUseIncreasingOrder(boolean useIncreasingOrder) throws InvalidEventMarkerException
    {
        // A re-sort happens only on an actual change. The whole view order flips, so listeners get
        // an entire-set change rather than per-index moves.
        if (useIncreasingOrder != fUseIncreasingOrder)
        {
            fUseIncreasingOrder = useIncreasingOrder;
            sort();
            fireEntireSetChanged();
        }
    }

    /** True if sorting in increasing order. */
    private boolean useIncreasingOrder()
    {
        return fUseIncreasingOrder;
    }

    ///
    /// ASubscriptionSetSorter implementation
    ///

    protected boolean dataValuesAffectOrdering()
    {
        // True because the order depends on each subscription's latest value.
        return true;
    }

    protected void noticeEntireSetChanged() throws InvalidEventMarkerException
    {
        sort();
    }

    protected void noticeSubscriptionChanged(int dataModelIndex) throws InvalidEventMarkerException
    {
        // One changed subscription only needs re-placing, not a full sort.
        sort(dataModelIndex);
    }

    protected void noticeSubscriptionInserted(int dataModelIndex) throws InvalidEventMarkerException
    {
        sort(dataModelIndex);
    }

    /**
     * Removals and moves leave the relative order of the others intact, so nothing is re-sorted.
     */
    protected void noticeSubscriptionRemoved(int dataModelIndex)
    {
        // no-op.
    }

    protected void noticeSubscriptionMoved(int oldDataModelIndex, int newDataModelIndex)
    {
        // no-op.
    }

    protected void noticeDatasetChanged(int dataModelIndex) throws InvalidEventMarkerException
    {
        sort(dataModelIndex);
    }

    protected void noticeQuantumChanged(long quantum) throws InvalidEventMarkerException
    {
        sort();
    }

    private void sort() throws InvalidEventMarkerException
    {
        // Collections.sort reads cookies through get and writes them back through set, which
        // rewrites the view mapping. Exceptions swallowed inside the list are rethrown right
        // after.
        Collections.sort(fDataModelListWrapper);
        throwIfInvalidEventMarkerExceptionOccurred();
    }

    /**
     * Optimization routine. Only sort a single element of the list into place.
     */
    private void sort(int dataModelIndex) throws InvalidEventMarkerException
    {
        int currentViewIndex = dataModelToView(dataModelIndex);
        int targetViewIndex = getTargetIndexForSubscription(currentViewIndex);
        // No move is made when the subscription already sits at its computed slot.
        if (currentViewIndex != targetViewIndex)
        {
            moveMapping(dataModelIndex, targetViewIndex);
        }
    }

    /**
     * Perform a binary search for the correct target view index for a given index, and return it.
     */
    private int getTargetIndexForSubscription(int dataModelIndexToSortForInsertion) throws InvalidEventMarkerException
    {
        int result;

        {
            // we need to simulate the datamodel without the
            // element we're trying to index.
            List suppressedList = new SuppressingDataModelList(dataModelIndexToSortForInsertion);
            // The searched list omits the subscription itself, so the search cannot find it and
            // yields the slot it belongs in among the others.
            result = Collections.binarySearch(suppressedList, getDataValueItemForIndex(dataModelIndexToSortForInsertion));
            throwIfInvalidEventMarkerExceptionOccurred();
        }

        // Tied values are told apart by metric URL, so with the item suppressed the key is never
        // found, as long as metric URLs are distinct.
        assert (result < 0);

        // Binary search returns -(insertion point + 1)
        // when the item is not found in the list.
        int insertionPoint = -(result + 1);

        // Example: a result of -3 gives insertion point 2, just before the third remaining item.
        return insertionPoint;
    }

    ///
    /// private
    ///

    /**
     * Convert index to DataValueItem
     */
    private DataValueItem getDataValueItemForIndex(int dataModelIndex) throws InvalidEventMarkerException
    {
        Double dataValue = getValueAsDoubleForIndex(dataModelIndex);
        // The metric URL is the tie-breaker when two values compare equal.
        String metricName = ISubscriptionSetDataModel_getMetricForSubscription(dataModelIndex).getMetricUrl();
        return new DataValueItem(dataValue, metricName, useIncreasingOrder());
    }

    /**
     * Convert index to a Double
     */
    private Double getValueAsDoubleForIndex(int dataModelIndex) throws InvalidEventMarkerException
    {
        // Callers must only ask for subscriptions that have data; the latest quantum's value is
        // the one used.
        assert (ISubscriptionSetDataModel_hasData(dataModelIndex));

        long quantum = ISubscriptionSetDataModel_getLatestQuantumForSubscription(dataModelIndex);
        IMetricDataValue value = ISubscriptionSetDataModel_getQuantumValueForSubscription(dataModelIndex, quantum);
        // NaN is the default when no numeric value is available, and such items sort after every
        // real value in either order.
        return new Double(value.getValueAsDouble(Double.NaN));
    }

    /**
     * Wrapper for the data model which takes an index at construction and skips over it during calls to get.
     * This allows us to compare a value against the other values in the dataset without comparing it against itself.
     */
    private class SuppressingDataModelList extends AbstractList
    {
        // cache the size because it never changes during the lifecycle of the object and we call size() often.
        private final int fSize;
        // the index we want to skip.
        private final int fIndexToSuppress;

        public SuppressingDataModelList(int dataModelIndexToSuppress) throws InvalidEventMarkerException
        {
            // Size and suppressed index are fixed at construction, so the model must not change
            // during the search.
            fSize = ISubscriptionSetDataModel_getSubscriptionCount() - 1;
            fIndexToSuppress = dataModelIndexToSuppress;
        }

        public int size()
        {
            return fSize;
        }

        public Object get(int index)
        {
            // On an exception the fallback item is returned, and the exception is held until the
            // search returns.
            DataValueItem item = kFallbackDataValueItem;

            // indices at or after the suppressed one are shifted by one.

            try
            {
                // Example: with index 2 suppressed, list indices 0 and 1 read model 0 and 1, and
                // list index 2 reads model 3.
                if (index < fIndexToSuppress)
                {
                    item = getDataValueItemForIndex(index);
                }
                else
                {
                    item = getDataValueItemForIndex(index + 1);
                }
            }
            catch (InvalidEventMarkerException ieme)
            {
                rememberInvalidEventMarkerExceptionOcurred(ieme);
            }

            return item;
        }
    }

    protected int viewToDataModel(int viewIndex) throws InvalidEventMarkerException
    {
        return super.viewToDataModel(viewIndex);
    }

    protected void setMapping(int dataModelIndex, int viewIndex)
    {
        super.setMapping(dataModelIndex, viewIndex);
    }

    /**
     * Wrapper for the data model as a list of SortCookies. This is what allows Collections.sort() to sort the data
     * model values while updating the view mapping.
     * 
     */
    private class DataModelList extends AbstractList
    {

        ///
        /// AbstractList implementation
        ///

        public int size()
        {
            // size() cannot throw a checked exception, so a failure reports 0 and is rethrown
            // after the sort.
            int size = 0;

            // size() can't throw InvalidEventMarkerExceptions,
            // so remember them to be thrown after the sort.

            try
            {
                size = ISubscriptionSetDataModel_getSubscriptionCount();
            }
            catch (InvalidEventMarkerException ieme)
            {
                rememberInvalidEventMarkerExceptionOcurred(ieme);
            }
            return size;
        }

        public Object get(int index)
        {
            try
            {
                DataValueItem item = getDataValueItemForIndex(index);
                // The cookie carries the data model index behind this view slot, so set() can
                // record it wherever the sort places it.
                return new SortCookie(item, viewToDataModel(index));
            }
            catch (InvalidEventMarkerException ieme)
            {
                rememberInvalidEventMarkerExceptionOcurred(ieme);
                // -1 marks a cookie with no data model index; the held exception is rethrown after
                // the sort.
                return new SortCookie(kFallbackDataValueItem, -1);
            }
        }

        public Object set(int index, Object element)
        {
            assert (element instanceof SortCookie);
            SortCookie cookie = (SortCookie) element;
            // Writing a cookie at position index maps its data model index to that view index; the
            // previous element is not returned.
            setMapping(cookie.getDataModelIndex(), index);
            return null;
        }
    }

    /**
     * SortCookie - captures an association between a collation item and the data model index to which it
     * belongs. The sort routines use this information to populate the view mapping.
     */
    private static final class SortCookie implements Comparable
    {
        // these are the actual values we're sorting over.
        private final DataValueItem fDataValueItem;
        private final int fDataModelIndex;

        public SortCookie(final DataValueItem dataValueItem, final int dataModelIndex)
        {
            fDataValueItem = dataValueItem;
            fDataModelIndex = dataModelIndex;
        }

        public int getDataModelIndex()
        {
            return fDataModelIndex;
        }

        // compare the sort values.
        public int compareTo(Object obj)
        {
            SortCookie cookie = (SortCookie) obj;
            // Ordering and equality use only the data value item; the data model index takes no
            // part.
            return fDataValueItem.compareTo(cookie.fDataValueItem);
        }

        public boolean equals(Object obj)
        {
            boolean result = false;

            if (obj != null && obj.getClass() == SortCookie.class)
            {
                SortCookie cookie = (SortCookie) obj;
                result = fDataValueItem.equals(cookie.fDataValueItem);
            }

            return result;
        }

        public int hashCode()
        {
            return fDataValueItem.hashCode();
        }
    }

    /**
     * Comparable over the sort term of the subscription (the value of the current data set is used as the sort term)
     */
    private static final class DataValueItem implements Comparable
    {
        // the data values we are comparing.
        private final Double fDataValue;
        private final String fMetricName;

        // sort order
        private final boolean fUseIncreasingOrder;

        /**
         * Construct a data item.
         * @param dataValue Current data value
         * @param metricName MetricName used as key when sorting
         * @param useIncreasingOrder True if the sorting should be done in Increasing order, false for decreasing order 
         */
        public DataValueItem(Double dataValue, String metricName, boolean useIncreasingOrder)
        {
            fDataValue = dataValue;
            fMetricName = metricName;
            fUseIncreasingOrder = useIncreasingOrder;
        }

        /** True if sorting in increasing order. */
        private boolean useIncreasingOrder()
        {
            return fUseIncreasingOrder;
        }

        public int compareTo(Object obj)
        {
            DataValueItem item = (DataValueItem) obj;
            int result;
            // Reversing Double.compareTo alone would put NaN first, so descending order needs this
            // explicit branch.
            if( !useIncreasingOrder() )
            {
                // We want DESCENDING order; NaNs are handled
                // separately so they always sort after any real number.
                if (fDataValue.equals(kDoubleNotANumber))
                {
                    // if both values are NaNs, treat them as equal.
                    // otherwise, the one which is a real number sorts
                    // before the one which is NaN.
                    result = (item.fDataValue.equals(kDoubleNotANumber)) ? 0 : +1;
                }
                else if (item.fDataValue.equals(kDoubleNotANumber))
                {
                    // A real value sorts before NaN.
                    result = -1;
                }
                else
                {
                    // otherwise, just compare them...
                    result = item.fDataValue.compareTo(fDataValue);
                }
            }
            else
            {
                // We want INCREASING order; Double.compareTo already
                // places NaN after all real numbers.
                result = fDataValue.compareTo(item.fDataValue);
            }

            // if the values are not the same, return the result
            // if the values are the same, then testing the metric name
            // helps us distinguish between two different entries.
            if (result == 0)
            {
                // Ties are broken by metric name ascending in both orders, so distinct metrics
                // never compare equal.
                result = fMetricName.compareTo(item.fMetricName);
            }
            return result;
        }

        public boolean equals(Object obj)
        {
            boolean result = false;

            if (obj != null && obj.getClass() == DataValueItem.class)
            {
                DataValueItem item = (DataValueItem) obj;
                // Matches compareTo's zero case. Double.equals treats two NaNs as equal, as
                // compareTo does.
                result = (fDataValue.equals(item.fDataValue) && fMetricName.equals(item.fMetricName));
            }

            return result;
        }

        public int hashCode()
        {
            // The hash is built from the same two fields as equals, so equal items hash alike.
            int hash = 17;
            hash = HashCodeUtils.accumulateHashCode(hash, fDataValue.hashCode());
            hash = HashCodeUtils.accumulateHashCode(hash, fMetricName.hashCode());
            return hash;
        }
    }

    /**
     * Records InvalidEventMarkerException so it may be throw later.
     */
    private void rememberInvalidEventMarkerExceptionOcurred(InvalidEventMarkerException ieme)
    {
        // Only the latest exception is kept; an earlier one is overwritten.
        fInvalidEventMarkerException = ieme;
    }

    /**
     * If there was a InvalidEventMarkerException which occured, throw it and forget it ever happend 
     */
    private void throwIfInvalidEventMarkerExceptionOccurred() throws InvalidEventMarkerException
    {
        if (fInvalidEventMarkerException != null)
        {
            InvalidEventMarkerException ieme = fInvalidEventMarkerException;
            // Cleared before throwing so a later sort does not rethrow a stale exception.
            fInvalidEventMarkerException = null;
            throw ieme;
        }
    }

}
