/*
 * Caches a fixed number of recent timeslice values for one metric and frequency, and pushes each
 * update to its registered handlers. For numeric or constant metrics, values that land between
 * frequency boundaries are merged into one pending value by a type-specific gatherer and released
 * at the next boundary. Other metrics pass through unmerged, except that string metrics which are
 * not constant are dropped unless absent or carrying data points. Every released value enters a
 * rolling queue, updates the hole count and six running min/max bounds, and invalidates a lazily
 * built snapshot that all handlers then share. A history arrival replaces the queue and the
 * pending value wholesale, and handlers receive a dataset change instead of a single value.
 */
package com.dorratra.introscope.console.thornhill.manager.agent.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.gatherer.GathererFactory;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.util.subscription.SubscriptionData;
import com.dorratra.introscope.util.subscription.SubscriptionKey;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.adt.FixedSizeRollingQueue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class should NOT be synchronized.
 * All interaction is assumed to be already taking place within some appropriate synchronization.
 */
final class Subscription
{
    private static final int kCacheSize = 32;
    private final SubscriptionOrganizer fOrganizer;
    private final SubscriptionKey fKey;
    private final Collection fHandlers;
    /**
     * Rolling queue sized by the organizer's data-point count; once it is full, each enqueue
     * pushes out the oldest value.
     */
    private final FixedSizeRollingQueue fContents;
    private IMetricDataValue fPendingData;
    private long fLatestQuantum;
    /**
     * Number of absent values currently in the queue.
     */
    private int fNumHoleValues;
    /**
     * Bounds over the queued values' value, min and max readings; the infinities mark that nothing
     * has been counted yet.
     */
    private double fValueMinimum;
    private double fValueMaximum;
    private double fMinMinimum;
    private double fMinMaximum;
    private double fMaxMinimum;
    private double fMaxMaximum;
    /**
     * Snapshot shared with handlers; null means it is stale and must be rebuilt on the next
     * request.
     */
    private SubscriptionData fCachedData;
    private final boolean fIsNotStringOrIsConstantMetric;

    Subscription(SubscriptionOrganizer organizer, SubscriptionKey key) throws ServerNotAvailableException
    {
        fOrganizer = organizer;
        fKey = key;
        fHandlers = new ArrayList(2);
        fContents = new FixedSizeRollingQueue(organizer.getDataPointsSize());
        fPendingData = null;
        fLatestQuantum = 0L;
        fCachedData = null;
        fNumHoleValues = 0;
        fValueMinimum = Double.POSITIVE_INFINITY;
        fValueMaximum = Double.NEGATIVE_INFINITY;
        fMinMinimum = Double.POSITIVE_INFINITY;
        fMinMaximum = Double.NEGATIVE_INFINITY;
        fMaxMinimum = Double.POSITIVE_INFINITY;
        fMaxMaximum = Double.NEGATIVE_INFINITY;
        
        // False only for string metrics that are not constant; computed once at construction.
        fIsNotStringOrIsConstantMetric = !TypeInquisitor.isString(getMetric().getAttributeType()) || TypeInquisitor.isConstant(getMetric().getAttributeType());
    }
    
    IModuleFeedbackChannel getModuleFeedback()
    {
        return fOrganizer.getModuleFeedback();
    }
    
    public Frequency getFrequency()
    {
        return fKey.getFrequency();
    }
    
    public Metric getMetric()
    {
        return fKey.getMetric();
    }
    
    public void addHandler(ITimesliceSubscription handler)
    {
        fHandlers.add(handler);
        // A late handler gets the current dataset at once rather than waiting for the next
        // timeslice; if nothing is cached yet, it gets nothing until data arrives.
        if (!fContents.isEmpty())
        {
            try
            {
                handler.ITimesliceSubscription_datasetChanged(getCacheSnapshot());
            }
            catch(Throwable t)
            {
                if(getModuleFeedback().isVerboseEnabled())
                    getModuleFeedback().error(t); //need to limit the frequency/dupes of this
            }
        }
    }
    
    public void removeHandler(ITimesliceSubscription handler)
    {
        fHandlers.remove(handler);
    }
    
    public int getHandlerCount()
    {
        return fHandlers.size();
    }
    
    public void teardown()
    {
        fHandlers.clear();
    }
    
	public void handleTimesliceDataArrival(long quantum, IMetricDataValue value)
    {
		// Values that cannot be merged skip pending data entirely. String metrics that are not
		// constant are dropped without touching the cache, unless the value is absent or carries
		// data points.
		if(supportsSingleValueGeneration())
		{
			// Off-boundary quanta are held back, and the boundary quantum merges the held data
			// into its own value and publishes it, so handlers see one value per frequency period.
			if(betweenTimeslices(quantum))
			{
				addToPendingData(value);
			}
			else
			{
				value = combineAndClearPendingData(value);
			    handleExpectedTimesliceDataArrival(quantum, value);
			}
		}
		else if( fIsNotStringOrIsConstantMetric || value.dataIsAbsent() || value.hasDataPoints())
			handleExpectedTimesliceDataArrival(quantum, value);
	}
	
	private boolean supportsSingleValueGeneration()
	{
		//certain metrics are essentially invalid without data points (e.g. strings)
		//currently providing both a set of data points and one aggregate value doesn't make much sense
		if(!(    TypeInquisitor.isNumeric(getMetric().getAttributeType())
		      || TypeInquisitor.isConstant(getMetric().getAttributeType())
	       ))
		{
			return false;
		}
		
		return true;
	}
	
    private boolean betweenTimeslices(long quantum)
    {
        // Example: a 60-second frequency over 15-second quanta gives 4, so quanta 5, 6 and 7 are
        // held and quantum 8 is a boundary.
        int frequencyInQuantums = getFrequency().getPeriodInSeconds() / fOrganizer.getQuantumInSeconds();
        if(quantum % frequencyInQuantums != 0)
            return true;
        else
            return false;
    }

    private void addToPendingData(IMetricDataValue value)
    {
        // Each held value is merged into the running pending value, so a whole period accumulates
        // into one value.
        fPendingData = combineAndClearPendingData(value);
    }
    
    private IGatherer createGatherer(long startTimestamp)
    {
        return GathererFactory.newTimeAggregatingGathererByType(getMetric().getAttributeType(),  startTimestamp);
    }

    private IMetricDataValue combineAndClearPendingData(IMetricDataValue value)
    {
        if(fPendingData != null)
        {
            try
            {
                // The gatherer starts at the pending data's start and is harvested at the new
                // value's stop, so the result spans both values.
                IGatherer gatherer = createGatherer(fPendingData.getStartTimestampInMillis());
                gatherer.IGatherer_acceptAggregateTimeslicedValue((ATimeslicedValue)fPendingData);//safe
                gatherer.IGatherer_acceptAggregateTimeslicedValue((ATimeslicedValue)value);//safe
                IMetricDataValue [] results = gatherer.IGatherer_harvestAndReset(value.getStopTimestampInMillis());
                assert(results.length == 1);//multi-return only helps ranging...
                value = results[0];
            }
            catch(IncompatibleTypesException e)
            {
                //this should be impossible since if the types are incompatible, the data will already have been flagged absent or have no data points
                Assertion.wilyAssert(Messages.getString("Subscription.IncompatibleTypesException_Log"));
            }
        }
        // Pending data is cleared on every path, including when the merge fails and the incoming
        // value is returned unmerged.
        fPendingData = null;
        return value;
    }
    
    //did we get some new value
	private void handleExpectedTimesliceDataArrival(long quantum, IMetricDataValue value)
	{
		// The cache is updated first so the snapshot handed out already includes this value; every
		// handler receives the same snapshot object.
		addToCache(quantum, value);
        SubscriptionData data = getCacheSnapshot();
        Iterator iterator = fHandlers.iterator();
		while(iterator.hasNext())
		{
            ITimesliceSubscription current = (ITimesliceSubscription)iterator.next();
            try //don't let a little leaking ball of push take down the whole building
            {
                current.ITimesliceSubscription_timesliceValue(quantum, data);
            }
            catch(Throwable t)
            {
                getModuleFeedback().error(t); //this ensures we don't evict folks
            }
		}
	}
    
    //did we get some older values
    public void handleRecentHistoryArrival(long lastQuantum, MetricData [] values, IMetricDataValue pendingData)
    {
        // Cache and pending data are both replaced before the snapshot is built, so handlers
        // receive the new history through a dataset change, not a per-value call.
        replaceCache(lastQuantum, values);
        replacePendingData(pendingData);
        SubscriptionData data = getCacheSnapshot();
        Iterator iterator = fHandlers.iterator();
        while(iterator.hasNext())
        {
            ITimesliceSubscription current = (ITimesliceSubscription)iterator.next();
            try //don't let a little leaking ball of push take down the whole building
            {
                current.ITimesliceSubscription_datasetChanged(data);
            }
            catch(Throwable t)
            {
                getModuleFeedback().error(t); //this ensures we don't evict folks
            }
        }
    }

    public void addToProcessor(TimesliceProcessor processor)
    {
        // Registers each handler with the processor; this subscription's own handler list is left
        // unchanged.
        Iterator iterator = fHandlers.iterator();
        while(iterator.hasNext())
        {
            ITimesliceSubscription current = (ITimesliceSubscription)iterator.next();
            processor.addSubscriptionHandler(current);
        }
    }

    private SubscriptionData getCacheSnapshot()
    {
        // Built once and reused until addToCache or replaceCache clears it, so repeated requests
        // between updates cost nothing.
        if(fCachedData == null)
        {
            fCachedData = new SubscriptionData(fKey, getCachedValues(), fOrganizer.getQuantumInSeconds(), fLatestQuantum, fNumHoleValues, 
                    fValueMinimum, fValueMaximum, fMinMinimum, fMinMaximum, fMaxMinimum, fMaxMaximum);
        }
        return fCachedData;
    }


    SubscriptionData getCacheSnapshotIfAvailable()
    {
        //Snapshot of the current state, or null while nothing has been cached yet.
        if(!fContents.isEmpty())
            return getCacheSnapshot();
        else
            return null;
    }

    private ATimeslicedValue[] getCachedValues()
    {
        ATimeslicedValue [] results = new ATimeslicedValue[fContents.size()];
        results = (ATimeslicedValue [])fContents.getContents(results);
        
        return results;
    }

    private void addToCache(long quantum, IMetricDataValue value)
    {
        setLastQuantum(quantum);
        cacheValue(value);
        // Cleared after the counters change so that the next snapshot reflects them.
        fCachedData = null;
    }
    
    private void replaceCache(long lastQuantum, MetricData [] values)
    {
        fContents.clear();
        // Run on the emptied queue, this only resets all six bounds to their infinities.
        calculateRange();
		fCachedData = null;
		// Holes are recounted from scratch as the values are cached below. If there are more
		// values than the queue can hold, the oldest are pushed out and uncounted as they go.
		fNumHoleValues = 0;
        for(int i=0; i<values.length; i++)
            cacheValue(values[i].getDataValue());
        // The quantum is set after caching, since cacheValue does not touch it.
        setLastQuantum(lastQuantum);
    }

    private void replacePendingData(IMetricDataValue pendingData)
    {
        fPendingData = pendingData;
    }

    private void cacheValue(IMetricDataValue value)
    {
		// Enqueuing first means the queue already holds the new value, and not the old one, when
		// updateCachedValues may recompute the range.
		IMetricDataValue oldValue = (IMetricDataValue)fContents.enqueue(value);
		updateCachedValues(oldValue, value);
    }

    private void setLastQuantum(long quantum)
    {
        fLatestQuantum = quantum;
    }
    
    /**
     * Keeps the hole count and bounds equal to what a full scan of the queue would give.
     */
    private void updateCachedValues(IMetricDataValue oldValue, IMetricDataValue newValue)
    {
		if(oldValue != null)//null means we didn't fill the buffer yet
		{
			if(oldValue.dataIsAbsent())
				--fNumHoleValues;
			else
			{
				removeFromRange(oldValue);
			}
		}
		if(newValue.dataIsAbsent())
			++fNumHoleValues;
		else
		{
			addToRange(newValue);
		}
    }
	
	private void calculateRange()
	{
		fValueMinimum = Double.POSITIVE_INFINITY;
		fValueMaximum = Double.NEGATIVE_INFINITY;
		fMinMinimum = Double.POSITIVE_INFINITY;
		fMinMaximum = Double.NEGATIVE_INFINITY;
		fMaxMinimum = Double.POSITIVE_INFINITY;
		fMaxMaximum = Double.NEGATIVE_INFINITY;
		Enumeration enumeration = fContents.elements();
		while(enumeration.hasMoreElements())
		{
			IMetricDataValue value = (IMetricDataValue)enumeration.nextElement();
			addToRange(value);
		}
	}
	
	private void addToRange(IMetricDataValue value)
	{
        // If a getter returns the infinity it was passed, the comparison cannot move the bound, so
        // such readings leave the range unchanged.
        double curMin = value.getValueAsDouble(Double.POSITIVE_INFINITY);
        if (curMin < fValueMinimum)
            fValueMinimum = curMin;
        double curMax = value.getValueAsDouble(Double.NEGATIVE_INFINITY);
        if (curMax > fValueMaximum)
            fValueMaximum = curMax;
                
        curMin = value.getMinAsDouble(Double.POSITIVE_INFINITY);
        if (curMin < fMinMinimum)
            fMinMinimum = curMin;
        curMax = value.getMinAsDouble(Double.NEGATIVE_INFINITY);
        if (curMax > fMinMaximum)
            fMinMaximum = curMax;
                
        curMin = value.getMaxAsDouble(Double.POSITIVE_INFINITY);
        if (curMin < fMaxMinimum)
            fMaxMinimum = curMin;
        curMax = value.getMaxAsDouble(Double.NEGATIVE_INFINITY);
        if (curMax > fMaxMaximum)
            fMaxMaximum = curMax;
	}
	
	/**
	 * A full rescan is needed only when the evicted reading sat on a bound. Example: with queued
	 * values 3, 5 and 9, evicting 5 leaves 3 and 9 in place, while evicting 3 matches the minimum
	 * and triggers calculateRange.
	 */
	private void removeFromRange(IMetricDataValue value)
	{
		boolean needToCalculate = false;
        double curMin = value.getValueAsDouble(Double.POSITIVE_INFINITY);
        double curMax = value.getValueAsDouble(Double.NEGATIVE_INFINITY);
		needToCalculate |= curMin != Double.POSITIVE_INFINITY && curMin <= fValueMinimum;
		needToCalculate |= curMax != Double.NEGATIVE_INFINITY && curMax >= fValueMaximum;
                
        curMin = value.getMinAsDouble(Double.POSITIVE_INFINITY);
        curMax = value.getMinAsDouble(Double.NEGATIVE_INFINITY);
		needToCalculate |= curMin != Double.POSITIVE_INFINITY && curMin <= fMinMinimum;
		needToCalculate |= curMax != Double.NEGATIVE_INFINITY && curMax >= fMinMaximum;
                
        curMin = value.getMaxAsDouble(Double.POSITIVE_INFINITY);
        curMax = value.getMaxAsDouble(Double.NEGATIVE_INFINITY);
		needToCalculate |= curMin != Double.POSITIVE_INFINITY && curMin <= fMaxMinimum;
		needToCalculate |= curMax != Double.NEGATIVE_INFINITY && curMax >= fMaxMaximum;
		
		// The rescan already includes the new value, which addToRange then adds again without
		// effect.
		if(needToCalculate)
			calculateRange();
	}
}
