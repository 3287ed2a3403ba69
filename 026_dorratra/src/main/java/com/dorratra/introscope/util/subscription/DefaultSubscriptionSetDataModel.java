package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.Range;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An implemention of {@link ISubscriptionSetDataModel} and
 * {@link IModifiableSubscriptionSetDataModel} for containing subscription data
 * for a set of subscriptions.
 */
public final class DefaultSubscriptionSetDataModel
         extends ASubscriptionSetDataModel
         implements IModifiableSubscriptionSetDataModel {

    /**
     * A default SubscriptionData object to map to a SubscriptionHolder when the
     * particular subscription does not yet have any data associated with it.
     */
    private static final SubscriptionData kDefaultSubscriptionData = new SubscriptionData(
             null,
             new ATimeslicedValue[] {},
             0,
             0L,
             0,
             Double.POSITIVE_INFINITY,
             Double.NEGATIVE_INFINITY,
             Double.POSITIVE_INFINITY,
             Double.NEGATIVE_INFINITY,
             Double.POSITIVE_INFINITY,
             Double.NEGATIVE_INFINITY
    );
         

    //Datasets for this set
    private final List fSubscriptions = new ArrayList();

    //Mapping between a subscription and its index in the List of subscriptions
    //that it is "currently" positioned at
    private final HashMap fSubscriptionLookup = new HashMap();

    //The range for all subscription datasets as a whole. These are the
    //cached versions.
    private double fValueMinimum = Double.POSITIVE_INFINITY;
    /**
     * Every minimum starts at +infinity and every maximum at -infinity, so the first real value
     * replaces it. While these infinities remain, the bound counts as unset, and
     * getCheckedMinimum/getCheckedMaximum substitute the caller's default.
     */
    private double fValueMaximum = Double.NEGATIVE_INFINITY;
    private double fMinMinimum = Double.POSITIVE_INFINITY;
    private double fMinMaximum = Double.NEGATIVE_INFINITY;
    private double fMaxMinimum = Double.POSITIVE_INFINITY;
    private double fMaxMaximum = Double.NEGATIVE_INFINITY;

    //The latest quantum ever seen over all datasets
    private long fLatestQuantum = 0;

    /**
     * Construct this object.
     */
    public DefaultSubscriptionSetDataModel() {
    }

    /**
     * Rebuild the cache of the subscription to index positions.
     * This should be called anytime fSubscriptions is modified.
     */
    private void rebuildLookup() {
        //Clear out the lookup table
        fSubscriptionLookup.clear();

        //Rebuild the lookup table of subscription to new index positions
        int index = 0;
        for (final Iterator it = fSubscriptions.iterator();
             it.hasNext();) {
            final SubscriptionHolder holder = (SubscriptionHolder)it.next();
            // Each key maps to its current list position. Any removal shifts later entries down,
            // so the table has to be rebuilt. For example, removing index 1 of four holders moves
            // the holders at 2 and 3 to 1 and 2.
            fSubscriptionLookup.put(holder.getSubscription(), new Integer(index++));
        }
    }

    /**
     * @see com.dorratra.introscope.util.subscription.IModifiableSubscriptionSetDataModel#IModifiableSubscriptionSetDataModel_reset(com.dorratra.introscope.util.subscription.SubscriptionKey[])
     */
    public void IModifiableSubscriptionSetDataModel_reset(final SubscriptionKey[] subscriptions) {
        // Every public entry point makes this check; no field here has any other synchronization.
        SwingAssertion.assertSwingSafe();

        //Remove all current contents
        fSubscriptions.clear();

        //Insert each subscription
        for (final SubscriptionKey element : subscriptions) {
			final SubscriptionKey key = element;

            //Add the subscription to the set
            final SubscriptionHolder holder = new SubscriptionHolder(key);
            // The lookup is rebuilt once after all holders are in place, rather than once per key.
            fSubscriptions.add(holder);
        }

        //Rebuild the subscription lookup
        rebuildLookup();
        
        //Calculate cached values
        calculateCachedValues();

        //Let observers know
        fireEntireSetChanged();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.IModifiableSubscriptionSetDataModel#IModifiableSubscriptionSetDataModel_add(com.dorratra.introscope.util.subscription.SubscriptionKey)
     */
    public void IModifiableSubscriptionSetDataModel_add(final SubscriptionKey subscription) {
        SwingAssertion.assertSwingSafe();

        //Wrap the subscription
        final SubscriptionHolder holder = new SubscriptionHolder(subscription);

        //Add the subscription to the end
        final int newIndex = fSubscriptions.size();
        // Appending at the end leaves every existing index unchanged, so a single put keeps the
        // lookup correct without a full rebuild.
        fSubscriptions.add(newIndex, holder);

        //Add to the lookup table
        fSubscriptionLookup.put(subscription, new Integer(newIndex));

        //Do not update cached values since an "empty" subscription was just added without any data
        
        //Let observers know
        fireSubscriptionInserted(newIndex);
    }

    /**
     * @see com.dorratra.introscope.util.subscription.IModifiableSubscriptionSetDataModel#IModifiableSubscriptionSetDataModel_addAll(com.dorratra.introscope.util.subscription.SubscriptionKey[])
     */
    public void IModifiableSubscriptionSetDataModel_addAll(final SubscriptionKey[] subscriptions) {
        // The start/finish batch hints bracket the per-subscription insert events fired by each
        // add.
        SwingAssertion.assertSwingSafe();

        //Hint to any observers that we will add multiple
        fireStartBatch();

        //Add all the subscriptions
        for (final SubscriptionKey element : subscriptions) {
			final SubscriptionKey key = element;

            //Add the subscription
            IModifiableSubscriptionSetDataModel_add(key);
        }

        //Hint that we are done adding
        fireFinishBatch();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.IModifiableSubscriptionSetDataModel#IModifiableSubscriptionSetDataModel_remove(com.dorratra.introscope.util.subscription.SubscriptionKey)
     */
    public void IModifiableSubscriptionSetDataModel_remove(final SubscriptionKey subscription) {
        SwingAssertion.assertSwingSafe();

        //Wrap the subscription in a holder for querying
        final SubscriptionHolder holder = new SubscriptionHolder(subscription);

        //Lookup its position
        final int oldIndex = fSubscriptions.indexOf(holder);
        // If the assertion does not stop execution, the guard below turns an unknown key into a
        // no-op.
        Assertion.wilyAssert(oldIndex != -1);

        //Only remove if we have it
        if (oldIndex >= 0) {
            //Carry the stored data so the cached values are updated from it
            holder.setSubscriptionData(getSubscriptionHolderAtIndex(oldIndex).getSubscriptionData());

            //Remove it
            fSubscriptions.remove(oldIndex);

            //Rebuild the lookup
            rebuildLookup();

            //Recalculate the range
            removeFromCachedValues(holder);

            //Let observers know
            fireSubscriptionRemoved(oldIndex);
        }
    }

    /**
     * @see com.dorratra.introscope.util.subscription.IModifiableSubscriptionSetDataModel#IModifiableSubscriptionSetDataModel_removeAll(com.dorratra.introscope.util.subscription.SubscriptionKey[])
     */
    public void IModifiableSubscriptionSetDataModel_removeAll(final SubscriptionKey[] subscriptions) {
        SwingAssertion.assertSwingSafe();

        //Hint that we are going to remove multiple
        fireStartBatch();

        //Remove all the subscriptions
        for (final SubscriptionKey element : subscriptions) {
			final SubscriptionKey key = element;

            //Wrap the subscription in a holder for querying
            final SubscriptionHolder holder = new SubscriptionHolder(key);

            //Lookup its position
            final int oldIndex = fSubscriptions.indexOf(holder);
            // Positions are found by scanning the list rather than through fSubscriptionLookup.
            // The lookup is rebuilt only once, after this loop, so its indices are stale while
            // removals are still in progress.
            Assertion.wilyAssert(oldIndex != -1);

            //Only remove if we have it
            if (oldIndex >= 0) {
                //Carry the stored data so the cached values are updated from it
                holder.setSubscriptionData(getSubscriptionHolderAtIndex(oldIndex).getSubscriptionData());

                //Remove it
                fSubscriptions.remove(oldIndex);           

                //Recalculate the range
                removeFromCachedValues(holder);
                
                //Fire removed
                fireSubscriptionRemoved(oldIndex);
            }
        }

        //Rebuild the lookup
        rebuildLookup();
        
        //Hint that we are done removing
        fireFinishBatch();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.IModifiableSubscriptionSetDataModel#IModifiableSubscriptionSetDataModel_dataChanged(com.dorratra.introscope.util.subscription.SubscriptionData)
     */
    public void IModifiableSubscriptionSetDataModel_dataChanged(final SubscriptionData values) {
        SwingAssertion.assertSwingSafe();

        //Fetch the index position of the subscription
        final int index = getIndexForSubscription(values.getSubscription());
        // The old data's contribution is removed through a copy holding the old data, after the
        // new data is attached so that any rescan sees it, and the new one is added afterwards.
        Assertion.wilyAssert(index >= 0);

        //Only process if the subscription is actually contained in this set
        if (index >= 0) {
            //Get the appropriate data set
            final SubscriptionHolder holder = getSubscriptionHolderAtIndex(index);

            //Remove the existing value, rescanning against the new data
            final SubscriptionHolder previous = new SubscriptionHolder(values.getSubscription());
            previous.setSubscriptionData(holder.getSubscriptionData());
            holder.setSubscriptionData(values);
            removeFromCachedValues(previous);
        
            //Associate the new data
            holder.setSubscriptionData(values);
        
            //Cache the new values
            addToCachedValues(holder);

            //Let observers know
            fireDatasetChanged(index);
        }
    }

    /**
     * @see com.dorratra.introscope.util.subscription.IModifiableSubscriptionSetDataModel#IModifiableSubscriptionSetDataModel_dataChanged(com.dorratra.introscope.util.subscription.SubscriptionData[])
     */
    public void IModifiableSubscriptionSetDataModel_dataChanged(final SubscriptionData[] datasets) {
        // The batch hints bracket the per-dataset change events fired for each entry.
        SwingAssertion.assertSwingSafe();

        //Hint that we are going to change multiple times
        this.fireStartBatch();

        //Process each data values
        for (final SubscriptionData element : datasets) {
			final SubscriptionData data = element;

            //Update 
            IModifiableSubscriptionSetDataModel_dataChanged(data);
        }

        //Hint that we are done
        this.fireFinishBatch();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.IModifiableSubscriptionSetDataModel#IModifiableSubscriptionSetDataModel_quantumFinished(long,
     *      com.dorratra.introscope.util.subscription.SubscriptionData[])
     */
    public void IModifiableSubscriptionSetDataModel_quantumFinished(final long quantum,
                                                               final SubscriptionData[] valueSet) {
        SwingAssertion.assertSwingSafe();

        // Data is attached here without incremental cache updates. The range is rebuilt once after
        // the loop, which avoids a rescan for every entry.
        for (final SubscriptionData element : valueSet) {
			final SubscriptionData data = element;

            //Fetch the index position of the subscription
            final int index = getIndexForSubscription(data.getSubscription());
            Assertion.wilyAssert(index >= 0);

            //Only process if the subscription is actually contained in this set
            if (index >= 0) {
                //Get the appropriate data set
                final SubscriptionHolder holder = getSubscriptionHolderAtIndex(index);

                //Set the changed data
                holder.setSubscriptionData(data);

            }
        }

        //Update the range and latest quantum
        calculateRange();
        // The latest quantum is only raised to the given quantum and never recomputed from the
        // holders here, so it can only grow.
        addToLatestQuantum(quantum);
        
        //Let observers know
        fireQuantumChanged(quantum);
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getSubscriptionCount()
     */
    public int ISubscriptionSetDataModel_getSubscriptionCount() {
        SwingAssertion.assertSwingSafe();
        return fSubscriptions.size();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getLatestQuantum()
     */
    public long ISubscriptionSetDataModel_getLatestQuantum() {
        SwingAssertion.assertSwingSafe();
        return fLatestQuantum;
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getLatestTimestampInSeconds()
     */
    public long ISubscriptionSetDataModel_getLatestTimestampInSeconds() {
        SwingAssertion.assertSwingSafe();

        // Starting at 0 means an empty set returns 0, and a holder's timestamp counts only if it
        // is above 0.
        long latestTimestamp = 0L;
        for (final Iterator it = fSubscriptions.iterator();
             it.hasNext();) {
            final SubscriptionHolder holder = (SubscriptionHolder)it.next();

            final long tmpValue = holder.getSubscriptionData().getLatestTimestampInSeconds();
            if (tmpValue > latestTimestamp) {
                latestTimestamp = tmpValue;
            }
        }

        //Return what we found
        return latestTimestamp;
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getEarliestTimestampInSeconds()
     */
    public long ISubscriptionSetDataModel_getEarliestTimestampInSeconds() {
        SwingAssertion.assertSwingSafe();

        long earliestTimestamp = Long.MAX_VALUE;
        for (final Iterator it = fSubscriptions.iterator();
             it.hasNext();) {
            final SubscriptionHolder holder = (SubscriptionHolder)it.next();

            final long tmpValue = holder.getSubscriptionData().getEarliestTimestampInSeconds();
            if (tmpValue < earliestTimestamp) {
                earliestTimestamp = tmpValue;
            }
        }

        //Check for empty value returned, if so return the default
        if (earliestTimestamp == Long.MAX_VALUE) {
            // This is reached when there are no holders, or when none of them reported a timestamp
            // below Long.MAX_VALUE. Long.MIN_VALUE is returned to signal that no earliest
            // timestamp exists.
            return Long.MIN_VALUE;
        }

        //Return what we found
        return earliestTimestamp;
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getValueRange(double)
     */
    public Range ISubscriptionSetDataModel_getValueRange(final double defaultValue) {
        SwingAssertion.assertSwingSafe();

        //Fall back to the default value for any bound that is still unset
        //(e.g. when we are empty)
        final double minValue = getCheckedMinimum(fValueMinimum, defaultValue);
        final double maxValue = getCheckedMaximum(fValueMaximum, defaultValue);
        return new Range(minValue, maxValue);
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getMinRange(double)
     */
    public Range ISubscriptionSetDataModel_getMinRange(final double defaultValue) {
        SwingAssertion.assertSwingSafe();

        //Fall back to the default value for any bound that is still unset
        //(e.g. when we are empty)
        final double minValue = getCheckedMinimum(fMinMinimum, defaultValue);
        final double maxValue = getCheckedMaximum(fMinMaximum, defaultValue);
        return new Range(minValue, maxValue);
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getMaxRange(double)
     */
    public Range ISubscriptionSetDataModel_getMaxRange(final double defaultValue) {
        SwingAssertion.assertSwingSafe();

        //Fall back to the default value for any bound that is still unset
        //(e.g. when we are empty)
        final double minValue = getCheckedMinimum(fMaxMinimum, defaultValue);
        final double maxValue = getCheckedMaximum(fMaxMaximum, defaultValue);
        return new Range(minValue, maxValue);
    }

    private double getCheckedMinimum(final double minimum, final double defaultValue) {
        SwingAssertion.assertSwingSafe();
        // +infinity marks a minimum that no data has set. For example, an empty set asked with a
        // default of 0 gets a Range from 0 to 0.
        return minimum != Double.POSITIVE_INFINITY ? minimum : defaultValue;
    }

    private double getCheckedMaximum(final double maximum, final double defaultValue) {
        SwingAssertion.assertSwingSafe();
        return maximum != Double.NEGATIVE_INFINITY ? maximum : defaultValue;
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getMetricForSubscription(int)
     */
    public Metric ISubscriptionSetDataModel_getMetricForSubscription(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getMetric();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getFrequencyForSubscription(int)
     */
    public Frequency ISubscriptionSetDataModel_getFrequencyForSubscription(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getFrequency();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_hasData(int)
     */
    public boolean ISubscriptionSetDataModel_hasData(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).hasData();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getValueCount(int)
     */
    public int ISubscriptionSetDataModel_getValueCount(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getValueCount();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getHoleValueCount(int)
     */
    public int ISubscriptionSetDataModel_getHoleValueCount(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getHoleValueCount();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getValueRange(int,
     *      double)
     */
    public Range ISubscriptionSetDataModel_getValueRange(final int index, final double defaultValue) {
        SwingAssertion.assertSwingSafe();
        final SubscriptionHolder holder = getSubscriptionHolderAtIndex(index);
        final double min = holder.getValueMinimumAsDouble(defaultValue);
        final double max = holder.getValueMaximumAsDouble(defaultValue);
        return new Range(min, max);
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getEarliestQuantumForSubscription(int)
     */
    public long ISubscriptionSetDataModel_getEarliestQuantumForSubscription(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getEarliestQuantum();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getLatestQuantumForSubscription(int)
     */
    public long ISubscriptionSetDataModel_getLatestQuantumForSubscription(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getLatestQuantum();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getAllTimestampsAsDoubles(int)
     */
    public double[] ISubscriptionSetDataModel_getAllTimestampsAsDoubles(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getAllTimestampsAsDoubles();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getAllValuesAsDoubles(int,
     *      double)
     */
    public double[] ISubscriptionSetDataModel_getAllValuesAsDoubles(final int index,
                                                               final double holeDefault) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getAllValuesAsDoubles(holeDefault);
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getAllMinsAsDoubles(int,
     *      double)
     */
    public double[] ISubscriptionSetDataModel_getAllMinsAsDoubles(final int index,
                                                             final double holeDefault) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getAllMinsAsDoubles(holeDefault);
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getAllMaxesAsDoubles(int,
     *      double)
     */
    public double[] ISubscriptionSetDataModel_getAllMaxesAsDoubles(final int index,
                                                              final double holeDefault) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getAllMaxesAsDoubles(holeDefault);
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getAllValuesForSubscription(int)
     */
    public IMetricDataValue[] ISubscriptionSetDataModel_getAllValuesForSubscription(final int index) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getAllValues();
    }

    /**
     * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getQuantumValueForSubscription(int,
     *      long)
     */
    public IMetricDataValue ISubscriptionSetDataModel_getQuantumValueForSubscription(final int index,
                                                                                final long quantum) {
        SwingAssertion.assertSwingSafe();
        return getSubscriptionHolderAtIndex(index).getValueForQuantum(quantum);
    }

    /**
     * Get the SubscriptionHolder at the given index.
     * 
     * @param index The index position of the dataset. The index is through the
     *        list of <code>fSubscriptions</code>.
     */
    private SubscriptionHolder getSubscriptionHolderAtIndex(final int index) {
        // A position outside the list throws IndexOutOfBoundsException; there is no -1 handling
        // here.
        return (SubscriptionHolder)fSubscriptions.get(index);
    }

    /**
     * Retrieve, from the lookup cache, the index position of the given
     * subscription.
     * 
     * @param key A <code>SubscriptionKey</code> to lookup.
     * @return The index of the subscription relative to the List of
     *         <code>fSubscriptions</code> or <code>-1</code> if not found.
     */
    private int getIndexForSubscription(final SubscriptionKey key) {
        // A key that is not in the set returns -1, which callers test before indexing.
        final Integer result = (Integer)fSubscriptionLookup.get(key);
        if (result != null) {
            return result.intValue();
        }
        return -1;
    }

    /**
     * Force a calculation of all cached values.
     */
    private void calculateCachedValues() {
        // The range and the latest quantum are independent, so their order here does not matter.
        calculateRange();
        calculateLatestQuantum();
    }

    private void addToCachedValues(final SubscriptionHolder holder) {
        addToRange(holder);
        addToLatestQuantum(holder);
    }

    private void removeFromCachedValues(final SubscriptionHolder holder) {
        removeFromRange(holder);
        removeFromLatestQuantum(holder);
    }

    /** Helper to calculate the range for the entire dataset set. */
    private void calculateRange() {
        //Reset the range to be cleared
        fValueMinimum = Double.POSITIVE_INFINITY;
        // All bounds are reset before the rescan so that bounds from removed or replaced data
        // cannot survive.
        fValueMaximum = Double.NEGATIVE_INFINITY;
        fMinMinimum = Double.POSITIVE_INFINITY;
        fMinMaximum = Double.NEGATIVE_INFINITY;
        fMaxMinimum = Double.POSITIVE_INFINITY;
        fMaxMaximum = Double.NEGATIVE_INFINITY;

        //Process each dataset to calculate its individual range
        //and combine to the total range for the entire set
        for (final Iterator it = fSubscriptions.iterator();
             it.hasNext();) {
            final SubscriptionHolder holder = (SubscriptionHolder)it.next();
            addToRange(holder);
        }
    }

    /**
     * This can only widen the cached bounds, never narrow them. Shrinking happens only through
     * calculateRange.
     */
    private void addToRange(final SubscriptionHolder holder) {
        double curMin;
        double curMax;

        // Each bound is read with the infinity matching its direction as the hole default. A
        // holder with no data, or only holes, then yields +infinity for minimums and -infinity for
        // maximums, which never wins a comparison and leaves the cached bound untouched.
        curMin = holder.getValueMinimumAsDouble(Double.POSITIVE_INFINITY);
        if (curMin < fValueMinimum) {
            fValueMinimum = curMin;
        }
        curMax = holder.getValueMaximumAsDouble(Double.NEGATIVE_INFINITY);
        if (curMax > fValueMaximum) {
            fValueMaximum = curMax;
        }

        curMin = holder.getMinMinimumAsDouble(Double.POSITIVE_INFINITY);
        if (curMin < fMinMinimum) {
            fMinMinimum = curMin;
        }
        curMax = holder.getMinMaximumAsDouble(Double.NEGATIVE_INFINITY);
        if (curMax > fMinMaximum) {
            fMinMaximum = curMax;
        }

        curMin = holder.getMaxMinimumAsDouble(Double.POSITIVE_INFINITY);
        if (curMin < fMaxMinimum) {
            fMaxMinimum = curMin;
        }
        curMax = holder.getMaxMaximumAsDouble(Double.NEGATIVE_INFINITY);
        if (curMax > fMaxMaximum) {
            fMaxMaximum = curMax;
        }
    }

    /**
     * This is conservative: a rescan happens whenever the holder might have set any of the six
     * bounds.
     */
    private void removeFromRange(final SubscriptionHolder holder) {
        boolean needToCalculate = false;

        double curMin;
        double curMax;

        curMin = holder.getValueMinimumAsDouble(Double.POSITIVE_INFINITY);
        curMax = holder.getValueMaximumAsDouble(Double.NEGATIVE_INFINITY);
        // A full recalculation is needed only when the removed holder's bound touches the cached
        // bound, because only then can the cached bound have come from it. The test uses <= rather
        // than == so ties also recalculate; for example, with a cached minimum of 2 a holder whose
        // minimum is 2 forces a rescan, while a holder whose minimum is 5 cannot have set the
        // bound and is skipped. An infinite bound means the holder had no value and never
        // contributed.
        needToCalculate |= (curMin != Double.POSITIVE_INFINITY && curMin <= fValueMinimum);
        needToCalculate |= (curMax != Double.NEGATIVE_INFINITY && curMax >= fValueMaximum);

        curMin = holder.getMinMinimumAsDouble(Double.POSITIVE_INFINITY);
        curMax = holder.getMinMaximumAsDouble(Double.NEGATIVE_INFINITY);
        needToCalculate |= (curMin != Double.POSITIVE_INFINITY && curMin <= fMinMinimum);
        needToCalculate |= (curMax != Double.NEGATIVE_INFINITY && curMax >= fMinMaximum);

        curMin = holder.getMaxMinimumAsDouble(Double.POSITIVE_INFINITY);
        curMax = holder.getMaxMaximumAsDouble(Double.NEGATIVE_INFINITY);
        needToCalculate |= (curMin != Double.POSITIVE_INFINITY && curMin <= fMaxMinimum);
        needToCalculate |= (curMax != Double.NEGATIVE_INFINITY && curMax >= fMaxMaximum);

        if (needToCalculate) {
            calculateRange();
        }
    }

    /**
     * Calculate the latest quantum of the entire set of datasets.
     */
    private void calculateLatestQuantum() {
        // Long.MAX_VALUE lets the scan visit every holder.
        calculateLatestQuantum(Long.MAX_VALUE);
    }

    /**
     * Calculate the latest quantum of the entire set of datasets.
     */
    private void calculateLatestQuantum(final long latestPossibleQuantum) {
        //Set our working value to the zero value
        fLatestQuantum = 0;

        //Check if we have hit the latest quantum possible and bail
        for (final Iterator it = fSubscriptions.iterator();
             it.hasNext() && fLatestQuantum < latestPossibleQuantum;) {
            // The loop stops as soon as fLatestQuantum reaches latestPossibleQuantum, since no
            // holder can push it any higher. After a removal this is the old maximum. For example,
            // if the old maximum was 50 and the second holder also reports 50, the scan ends
            // there. With Long.MAX_VALUE the loop never stops early.
            final SubscriptionHolder holder = (SubscriptionHolder)it.next();

            //Only add the current value
            addToLatestQuantum(holder);
        }
    }

    private void addToLatestQuantum(final SubscriptionHolder holder) {
        //Get the latest
        final long latest = holder.getLatestQuantum();

        //Add it to the total
        addToLatestQuantum(latest);
    }

    private void addToLatestQuantum(final long quantum) {
        //Check if the candidate is the latest so far
        if (quantum > fLatestQuantum) {
            fLatestQuantum = quantum;
        }
    }

    /**
     * A holder whose latest quantum is below the cached maximum cannot have set it, so nothing
     * changes. Otherwise the maximum is rebuilt from the remaining holders, capped at the old
     * value because a removal can never raise it.
     */
    private void removeFromLatestQuantum(final SubscriptionHolder holder) {
        //Get the latest
        final long latest = holder.getLatestQuantum();

        //Check if the value to remove could contribute to our maximum
        //If it is possible that it is the max, then recalculate the max
        if (latest >= fLatestQuantum) {
            //If we should remove the holder that was the max, then just recalc
            //(there may still be others that are equal to the max)
            calculateLatestQuantum(fLatestQuantum);
        }
    }

    /**
     * A class to associate a SubscriptionData with a particular subscription
     * in the dataset set.
     */
    private final static class SubscriptionHolder {
        private final SubscriptionKey fSubscription;
        /**
         * Every new holder points at the same shared default instance. setSubscriptionData
         * replaces the reference rather than changing the shared object.
         */
        private SubscriptionData fData; //starts out as the shared default
                                        // until data is available

        /** Construct this object. */
        public SubscriptionHolder(final SubscriptionKey subscription) {
            fSubscription = subscription;

            fData = kDefaultSubscriptionData;
        }

        public SubscriptionKey getSubscription() {
            return fSubscription;
        }

        public Metric getMetric() {
            return getSubscription().getMetric();
        }

        public Frequency getFrequency() {
            return getSubscription().getFrequency();
        }

        /** @see java.lang.Object#equals(java.lang.Object) */
        public boolean equals(final Object obj) {
            // Equality depends only on the subscription key and ignores the attached data. This
            // lets a freshly wrapped key find the stored holder through indexOf. The exact-class
            // check excludes subclasses.
            if (obj.getClass() == SubscriptionHolder.class) {
                final SubscriptionHolder holder = (SubscriptionHolder)obj;
                return fSubscription.equals(holder.fSubscription);
            }

            return false;
        }

        /** @see java.lang.Object#hashCode() */
        public int hashCode() {
            // This is consistent with equals, since both depend only on the key.
            return fSubscription.hashCode();
        }

        /** Set the SubscriptionData object to associate with this object. */
        public void setSubscriptionData(final SubscriptionData data) {
            fData = data;
        }

        /** Get the SubscriptionData object associated with this object. */
        public SubscriptionData getSubscriptionData() {
            return fData;
        }

        /** Whether or not we have any data. */
        public boolean hasData() {
            // Only the value count decides this, so a holder still on the shared default data
            // counts as empty once that count is 0.
            if (getSubscriptionData().getValueCount() > 0) {
                return true;
            }
            return false;
        }

        public int getValueCount() {
            return getSubscriptionData().getValueCount();
        }

        public int getHoleValueCount() {
            return getSubscriptionData().getHoleValueCount();
        }

        public double getValueMinimumAsDouble(final double holeDefault) {
            return getSubscriptionData().getValueMinimumAsDouble(holeDefault);
        }

        public double getValueMaximumAsDouble(final double holeDefault) {
            return getSubscriptionData().getValueMaximumAsDouble(holeDefault);
        }

        public double getMinMinimumAsDouble(final double holeDefault) {
            return getSubscriptionData().getMinMinimumAsDouble(holeDefault);
        }

        public double getMinMaximumAsDouble(final double holeDefault) {
            return getSubscriptionData().getMinMaximumAsDouble(holeDefault);
        }

        public double getMaxMinimumAsDouble(final double holeDefault) {
            return getSubscriptionData().getMaxMinimumAsDouble(holeDefault);
        }

        public double getMaxMaximumAsDouble(final double holeDefault) {
            return getSubscriptionData().getMaxMaximumAsDouble(holeDefault);
        }

        public long getEarliestQuantum() {
            return getSubscriptionData().getEarliestQuantum();
        }

        public long getLatestQuantum() {
            return getSubscriptionData().getLatestQuantum();
        }

        public double[] getAllTimestampsAsDoubles() {
            return getSubscriptionData().getAllTimestampsAsDoubles();
        }

        public double[] getAllValuesAsDoubles(final double holeDefault) {
            return getSubscriptionData().getAllValuesAsDoubles(holeDefault);
        }

        public double[] getAllMinsAsDoubles(final double holeDefault) {
            return getSubscriptionData().getAllMinsAsDoubles(holeDefault);
        }

        public double[] getAllMaxesAsDoubles(final double holeDefault) {
            return getSubscriptionData().getAllMaxesAsDoubles(holeDefault);
        }

        public IMetricDataValue[] getAllValues() {
            return getSubscriptionData().getAllValues();
        }

        public IMetricDataValue getValueForQuantum(final long quantum) {
            return getSubscriptionData().getValueForQuantum(quantum);
        }
    }
}
