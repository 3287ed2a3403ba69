package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.GathererFactory;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.util.bit.CircularBitArray;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A set of timesliced metric datas indexed by TimeMarker. The set is sparse in
 * that not all MetricDatas necessarily occupy each and every TimeMarker. The
 * users of this data structure are supposed to know that the set is sparse.
 */
public final class TimeslicedResultSet
implements IConstructorExternalizable, ITimeslicedResultSet
{
	public static final TimeslicedResultSet[] kEmptyTimeslicedResultSet = {};
	
    /**
     * The timestamp of the data
     */
    private final TimeMarker fTimeMarker;
    
    /**
     * The frequency of the data
     */
    private final Frequency fFrequency;
    
    /**
     * The maps of metrics to data Objects or aggregated data from various gatherers
     */
    private final Map<Metric,Object> fTimeAggregatedData;
    private volatile Map<Metric,IGatherer> fSummaryAggregatedData;
    private volatile MetricData[] fAggregatedDataValues;
    
    /**
     * The total number of metrics originally present in this timeslice.  This may be more 
     * than the number of metrics stored in this timeslice's HashMap - this value should be 
     * considered "before truncation" or "before filtering" 
     */
    private int fTotalCount;

    /**
     * Indicates whether this timesliced result set has been harvested... 
     * data from a harvested timesliced result set has been 
     * time-aggregated already
     */
    private volatile boolean fHarvested = false;
    
    /**
     * The filter used to sort and filter the TopN metrics
     */
    private TopNFilter               fFilter;
    
    /**
     * Locks in order to protect setting & reading aggregate data-set
     */
    private ReadWriteLock fLock;
 
    /**
     * The number of metrics that is below the TopN threshold needed
     * to filter the current timesliced result set.
     */
    private int                      fClampedCount = Integer.MAX_VALUE;

    // NOTE: Timesliced Result Sets are NOT thread-safe upon externalization!
    public TimeslicedResultSet(final ObjectInput in) throws IOException, ClassNotFoundException
    {
    	// A deserialized set is complete, so it is marked harvested: later adds are ignored and
    	// fLock stays null.
    	fHarvested = true;
    	
    	// The writer sends the index of the last used int, not the count, so one is added back. A
    	// stored value of Integer.MAX_VALUE wraps to a negative size here, and the check below
    	// rejects it.
    	final int packetSize = in.readInt() + 1;
    	if(packetSize <= 0) {
    		throw new StreamCorruptedException("Invalid packet size: " + packetSize);
    	}
    	// The buffer starts at no more than 0x4000 ints and only grows as ints actually arrive, so
    	// a corrupt size field cannot force a huge allocation up front.
    	int[] packet = new int[Math.min(packetSize, 0x4000)];
    	for(int i = 0; i < packetSize; i++) {
    		if(i == packet.length) {
    			// Doubling is done in long so it cannot overflow int, and it is capped at
    			// packetSize.
    			packet = Arrays.copyOf(packet, (int)Math.min((long)packet.length * 2, packetSize));
    		}
    		packet[i] = in.readInt();
    	}

    	final CircularBitArray input = new CircularBitArray(packet);

    	fTotalCount = (int)input.unpackUnsigned(false); 
    	// The writer adds 1 so that -1 fits the unsigned encoding.
    	fClampedCount = (int)input.unpackUnsigned(false) - 1;
        
    	// The period is sent as a count of 15 s units minus one, for example 15 s as 0 and 60 s as
    	// 3. It must be a whole multiple of 15 s.
    	fFrequency = Frequency.getFrequencyInMillis(15*1000*(input.unpackUnsigned(false) + 1));
    	
    	final long timesliceIdx = input.unpackUnsigned(false);
    	final long tsPeriod = input.unpackUnsigned(true);
    	// The slice timestamp is rebuilt as period × index. For example, index 100 with a 15 s
    	// period gives 1,500,000 ms.
    	final long curTsInMs = tsPeriod*timesliceIdx*1000;

    	// The exact time may lie away from the slice boundary, so it travels as a signed offset.
    	final long now = curTsInMs + input.unpackUnsigned(true);

    	fTimeMarker = new TimeMarker(0, now, timesliceIdx, (int)tsPeriod);
    	
        final int numberOfEntries = (int)input.unpackUnsigned(false);
        if(numberOfEntries < 0) {
        	throw new StreamCorruptedException("Invalid number of entries: " + numberOfEntries);
        }
    	
        long startTSOffset = curTsInMs;
        long stopTSOffset = curTsInMs;

        // Capacity is bounded by the packet size, so a corrupt entry count cannot inflate it. With
        // load factor 1.0, 100 entries gives capacity 125 and no rehash.
        final int expectedEntries = Math.min(numberOfEntries, packetSize);
    	fTimeAggregatedData = new HashMap<Metric,Object>(expectedEntries + (expectedEntries >> 2), 1.0F);

    	for(int i = 0; i < numberOfEntries; i++) {
    		final Metric metric = (Metric)in.readObject();
    		ATimeslicedValue timeslicedValue;
    		
    		final int typeCookie = metric.getAttributeType();
    		
    		// Start and stop times are deltas against the last differing value and must be decoded
    		// in write order. For example, with the slice at 1,500,000 ms, a start of 1,485,000 is
    		// sent as 15,000. A following metric with the same start is sent as 0.
    		final long offsetFromCurTsToMetricStart = input.unpackUnsigned(true);
    		final long startTimestamp = startTSOffset - offsetFromCurTsToMetricStart;
    		if(offsetFromCurTsToMetricStart != 0) 
    			startTSOffset = startTimestamp; 
    		final long offsetFromCurTsToMetricStop = input.unpackUnsigned(true);
    		final long stopTimestamp = stopTSOffset + offsetFromCurTsToMetricStop;
    		if(offsetFromCurTsToMetricStop != 0) 
    			stopTSOffset = stopTimestamp; 

    		final long dataPointCount = input.unpackUnsigned(false);

    		if (TypeInquisitor.isInteger(typeCookie)) {
    			int minimum = (int)input.unpackUnsigned(false);
    			// Integer and long values arrive as min, value − min and max − value. For example,
    			// 3, 7 and 10 are sent as 3, 4 and 3.
    			int value = minimum + (int)input.unpackUnsigned(false);
    			int maximum = value + (int)input.unpackUnsigned(false);
    			// A single bit holds the absent flag.
    			final boolean dataIsAbsent = input.readInt(1) == 1;
    			timeslicedValue = new IntegerTimeslicedValue(typeCookie, startTimestamp, stopTimestamp,
    					null, (int)dataPointCount, dataIsAbsent, value, minimum, maximum);
    		} else if (TypeInquisitor.isLong(typeCookie)) {
    			long minimum = input.unpackUnsigned(true);
    			long value = minimum + input.unpackUnsigned(true);
    			long maximum = value + input.unpackUnsigned(true);
    			final boolean dataIsAbsent = input.readInt(1) == 1;
    			timeslicedValue = new LongTimeslicedValue(typeCookie, startTimestamp, stopTimestamp,
    					null, dataPointCount, dataIsAbsent, value, minimum, maximum);
    		} else {
    			
            	final String value;

            	// The writer sends a string only when the data point count is nonzero.
            	if(dataPointCount == 0)
            		value = "";
            	else
            		value = in.readUTF();

            	timeslicedValue = new StringTimeslicedValue(typeCookie, startTimestamp, 
    					stopTimestamp, null, value);
    		}
    		
    		fTimeAggregatedData.put(metric,
					new MetricData(metric, fFrequency, timeslicedValue));
    	}
    }
    
    /**
     * Constructs an empty timeslice "bucket" and internal data structures to handle 
     * the harvesting of raw & derived data.
     * @param timeSlice Time period of this timeslice
     * @param frequency Frequency of this timeslice
     */
	public TimeslicedResultSet(final TimeMarker timeSlice, final Frequency frequency)
    {
        fTimeMarker = timeSlice;
        fFrequency = frequency;
        
        fTimeAggregatedData = new ConcurrentHashMap<Metric,Object>();
        
        fLock = new ReentrantReadWriteLock(); 
    }

    /**
     * This map is shared by every padded timeslice, so those sets are marked harvested and must
     * never be written to.
     */
    private static final Map<Metric,Object> kEmptyDataSet = new HashMap<Metric,Object>();

    /**
     * Constructor for constructing dummy/padded timeslices.
     * @param timeSlice Time period of this timeslice
     * @param frequency Frequency of this timeslice
     * @param createAnEmptyTimeslice Pass in <B>TRUE</B> to set this timeslice as being "harvested" to
     * make this timeslice appear "pre-filled".  Passing <B>FALSE</B> 
     * yields an empty, unharvested timeslice without locking
     */
    public TimeslicedResultSet(final TimeMarker timeSlice, final Frequency frequency, 
    							final boolean createAnEmptyTimeslice)
    {
        fTimeMarker = timeSlice;
        fFrequency = frequency;
        
        if (createAnEmptyTimeslice) {
        	fTimeAggregatedData = kEmptyDataSet;
        	fHarvested = true;
        }
        else {
        	fTimeAggregatedData = new HashMap<Metric, Object>();
        	
        	// Without a lock, the summary and harvest methods skip locking altogether.
        	fLock = null;
        }
    }
    
    /**
     * Construct a timesliced result set from an array of metrics
     * @param timeSlice The timeslice that uniquely identifies this result set
     * @param frequency The frequency of the timeslice
     * @param totalCount The total count, number of metrics matched before filtering
     * @param clampedCount The clamped count threshold of this set
     * @param data An array of metric data for this resultset.
     */
    public TimeslicedResultSet(final TimeMarker timeSlice, final Frequency frequency,
                            final int totalCount, final int clampedCount,
                            final MetricData[] data)
    {
        fTimeAggregatedData = new HashMap<Metric,Object>();
        for (MetricData element : data){
            // If two elements share a metric, the later one wins.
            fTimeAggregatedData.put(element.getMetric(), element);
        }
        fTimeMarker = timeSlice;
        fFrequency = frequency;
        fTotalCount = totalCount;
        fClampedCount = clampedCount;
        fHarvested = true;
    }

    
    public void setHarvested() {
    	fHarvested = true;
    }
    
    public TimeMarker getTimeMarker() {
        return fTimeMarker;
    }

    public long getStartTime()
    {
        // Start is one period before stop, for example 1,500,000 − 15,000 = 1,485,000.
        return fTimeMarker.getTimesliceTimestampInMillis() - fFrequency.getPeriodInMilliseconds();
    }

    public long getStopTime()
    {
        return fTimeMarker.getTimesliceTimestampInMillis();
    }
  
    public Frequency getPeriod()
    {
        return fFrequency;
    }
    
    public synchronized void addData(MetricData data) throws IncompatibleTypesException {
    	addTimeAggregatedData(data);
    }
    
    /**
     * The first value for a metric is stored as a plain MetricData. A second value replaces it
     * with a gatherer seeded with the first, and every later value is fed into that gatherer.
     */
    public void addTimeAggregatedData(final MetricData metricData) throws IncompatibleTypesException {
    	// Values arriving after harvest are dropped silently.
    	if(fHarvested) {
    	    return;
    	}
    	
    	Object prev;
    	final Metric metric = metricData.getMetric();
    	IGatherer gatherer;
    	
    	// The put/get/put sequence runs under the map's monitor so two adders cannot both turn the
    	// same entry into separate gatherers.
    	synchronized(fTimeAggregatedData) {
    		prev = fTimeAggregatedData.put(metric, metricData);
    		if(prev == null)
    			return;
    	
    		final Object currentEntry = fTimeAggregatedData.get(metric);
    		
    		if(currentEntry instanceof MetricData) {
    			if(prev instanceof MetricData) {
    				gatherer = GathererFactory.newTimeAggregatingGathererByType(metric.getAttributeType(), 
    							getStartTime());
    				gatherer.acceptValueNonSync(((MetricData)prev).getDataValue());
    			}
    			else 
    				gatherer = (IGatherer)prev;

    			// This swaps the gatherer back in over the MetricData just stored. The MetricData
    			// that put() returns becomes the value fed in below.
    			prev = fTimeAggregatedData.put(metric, gatherer);
    		}
    		else {
    			gatherer = (IGatherer)currentEntry;
    		}
    		
    		if(!(prev instanceof MetricData))
    			prev = metricData;
    	}
    	
    	// The new value is fed outside the map lock, holding only this gatherer's monitor.
    	synchronized(gatherer) {
  			gatherer.acceptValueNonSync(((MetricData)prev).getDataValue());
    	}
    }
    
    
    public void addSummaryAggregatedData(final MetricData data) throws IncompatibleTypesException {
    	// The read lock lets many adders run together but keeps harvestSummaryData from swapping
    	// the map out while a value is being added.
    	if(fLock!=null)
    			fLock.readLock().lock();
    	try {
    	Assertion.wilyAssert(!fHarvested);
    	Map<Metric,IGatherer> aggregatedData = fSummaryAggregatedData;
    	
    	// Lazy double-checked creation; the volatile field makes the published map visible to
    	// other threads.
    	if(aggregatedData == null) {
    		synchronized(this) {
    			if(fSummaryAggregatedData != null) {
    				aggregatedData = fSummaryAggregatedData;
    			}
    			else {
    				fSummaryAggregatedData = aggregatedData = new ConcurrentHashMap<Metric,IGatherer>();
    			}
    		}
    	}
    	
		IGatherer g = aggregatedData.get(data.getMetric());
		if(g == null) {
			g = GathererFactory.newSpaceAggregatingGathererByType(data.getMetric().getAttributeType(),
							getStartTime());
			IGatherer existing = aggregatedData.putIfAbsent(data.getMetric(), g);
			if(existing != null)
				g = existing;
		}
		
		synchronized(g) {
    		g.acceptValueNonSync(data.getDataValue());
    	}
		
    	} finally {
		if(fLock != null)
			fLock.readLock().unlock();
    	}
    }

    
    /**
     * Harvest the Summary Data from the group of summary gatherers.
     * @param now The time at which the timeslice stops. This defines
     *            the end of the timeslice for which this data is being
     *            harvested.
     */
    public void harvestSummaryData(final long now){
    	
    	Map<Metric,IGatherer> aggregatedData;
    	
    	if(fLock!=null)
    		fLock.writeLock().lock();
    	
    	// Swapping the map out under the write lock sends later summary adds to a fresh map, while
    	// this one is harvested without the lock.
    	aggregatedData = fSummaryAggregatedData;
    	fSummaryAggregatedData = null;
    	
    	if(fLock!=null)
    		fLock.writeLock().unlock();
    	
    	if(aggregatedData == null)
    		return;
    	
    	Iterator<java.util.Map.Entry<Metric,IGatherer>> i = aggregatedData.entrySet().iterator();
    	
    	while(i.hasNext()) {
    		final java.util.Map.Entry<Metric, IGatherer> entry = i.next();	
    		final Metric metric = entry.getKey();
    		final IGatherer g = entry.getValue();
    		IMetricDataValue value;
    		
    		synchronized(g) {
    			value = g.harvestAndReinitializeNonSync(now);
    		}
    		
    		// Summary results go through time aggregation. This must run before
    		// harvestTimeDataAndMarkTimesliceHarvested, because afterwards addTimeAggregatedData
    		// ignores them.
    		try {
    			this.addTimeAggregatedData(new MetricData(metric, 
    					Frequency.kDefaultSystemFrequency, 
    					value));
    		} catch(IncompatibleTypesException e) {
    			throw new UnexpectedExceptionError(e);
    		}
    	}
    }
    
    
    /*
     * Harvest the time data (into one Value per Metric) and mark the timeslice harvested.
     */
    public void harvestTimeDataAndMarkTimesliceHarvested(final long now){
		final Set<Metric> metricList;
    	
    	// The write lock waits for in-flight summary adds before the set is marked harvested.
    	if(fLock!=null)
    		fLock.writeLock().lock();
    	
    	Assertion.wilyAssert(!fHarvested);
    	
    	fHarvested = true;
    	
    	if(fLock!=null)
    		fLock.writeLock().unlock();
    	
    	metricList = fTimeAggregatedData.keySet();
    	
    	for(Metric metric : metricList) {
    		IMetricDataValue value;
    		Object prev = fTimeAggregatedData.get(metric);
    		
    		if(prev == null) {
    			continue;
    		}
    		if(prev instanceof IGatherer) {
    			IGatherer g = (IGatherer)prev;
        		synchronized(g) {
        			value = g.harvestAndReinitializeNonSync(now);
        		}
    		}
    		else {
    			final int type;
    			final BlameStackSnapshot blameStack;
    			final boolean isAbsent;
    			final MetricData metricData = ((MetricData)prev);
    			final ATimeslicedValue tableValue = (ATimeslicedValue)metricData.getDataValue();
    			final long dataPointCount;
    			// For example, with now at 1,500,000 and a 15,000 ms period, values are restamped
    			// to start at 1,485,000.
    			final long expectedStart = now - fFrequency.getPeriodInMilliseconds();
    			/*
    			 * if this is already the correct frequency and time & state and we're good 
    			 */
    			if( tableValue.getStartTimestampInMillis() == expectedStart	&&
    					tableValue.getStopTimestampInMillis() == now	&&
    					metricData.getFrequency() == fFrequency)
    				continue;
    			
    			type = tableValue.getType();
    			blameStack = tableValue.getBlameStackSnapshot();
    			isAbsent = tableValue.dataIsAbsent();
    			dataPointCount = tableValue.getDataPointCount();
    			
    			if(tableValue instanceof StringTimeslicedValue) {
    				final StringTimeslicedValue stringValue = (StringTimeslicedValue)tableValue;
    				value = new StringTimeslicedValue(type, expectedStart, now, 
        					blameStack, dataPointCount, isAbsent, stringValue.getString());
    			}
    			else if(tableValue instanceof IntegerTimeslicedValue) {
    				final IntegerTimeslicedValue intValue = (IntegerTimeslicedValue)tableValue;
    				value = new IntegerTimeslicedValue(type, expectedStart, now, 
        					blameStack, dataPointCount, isAbsent, 
        					intValue.getValue(), intValue.getMinimum(), intValue.getMaximum());
    			}
    			else {
    				final LongTimeslicedValue longValue = (LongTimeslicedValue)tableValue;
    				value = new LongTimeslicedValue(type, expectedStart, now, 
        					blameStack, dataPointCount, isAbsent, 
        					longValue.getValue(), longValue.getMinimum(), longValue.getMaximum());
    			}
    		}
    		// This only replaces the value of an existing key, so the map is not structurally
    		// changed while its key set is being iterated.
    		fTimeAggregatedData.put(metric, new MetricData(metric, fFrequency, value));
    	}
	
    	// Filtering runs only after every entry holds its final value.
    	refilterTopN();
    }
    
    public int getCount() {
        return fTimeAggregatedData.size();
    }

    public void setTotalCount(int totalCount) {
    	fTotalCount = totalCount;
    }
    
    public int getClampedCount() {
    	return fClampedCount;
    }
    
    public void setClampedCount( int clampedCount ) {
    	fClampedCount = clampedCount;
    }
    
    public int getTotalMatchedCount() {
    	return fTotalCount;
    }
    
    public void setFilter(TopNFilter filter)
    {
    	// A filter may be set only once, or set again to the same instance.
    	Assertion.wilyAssert(fFilter == null || fFilter == filter);
        fFilter = filter;
    }
    
    public IMetricDataValue getValue(Metric metric) {
    	Assertion.wilyAssert(fHarvested);
        Object value = fTimeAggregatedData.get(metric);
        return value == null ? null : ((MetricData)value).getDataValue();
    }

	public void processMetrics(IMetricProcessor processor) throws IncompatibleTypesException {
    	Assertion.wilyAssert(fHarvested);
        Iterator<?> it = fTimeAggregatedData.values().iterator();
        while (it.hasNext()) {
        	processor.processMetric((MetricData)it.next());
        }
    }
    
	public Iterator<MetricData> getMetricDataIterator() {
		return iterator();
	}
    
    public Iterator<MetricData> iterator() {
    	Assertion.wilyAssert(fHarvested);
    	final Iterator metricData = fTimeAggregatedData.values().iterator();
        return metricData;
    }

    /**
     * The array is built and sorted once and then cached. Every caller gets the same instance.
     */
    public MetricData[] toArray() {
    	Assertion.wilyAssert(fHarvested);
    	MetricData[] output = fAggregatedDataValues;
    	if(output == null) 
    		synchronized(fTimeAggregatedData) {
    			if((output = fAggregatedDataValues) == null) {
    				output = fAggregatedDataValues = 
    					fTimeAggregatedData.values().toArray(new MetricData[fTimeAggregatedData.size()]);
    				if(fFilter != null) {
    					fFilter.sortMetrics(output);
    				}
    			}
    		}
    	return output;
    }

	/**
	 * @return Returns an array of the metric names of the ResultSet.
	 */
	public Metric[] getMetricNames() {
		Set<Metric> metricData = fTimeAggregatedData.keySet();
		return metricData.toArray(new Metric[metricData.size()]);
	}
	
	public void writeExternal(final ObjectOutput out) throws IOException {
		/* 
		 * Arbitrary Buffer Size -- may not be big enough 
		 * for all data
		 */
		final int[] startBuf = new int[0x4000];
		final CircularBitArray output = new CircularBitArray(startBuf);
		
		output.packUnsigned(fTotalCount, false);
		output.packUnsigned(fClampedCount + 1, false);
		
        final int tsIndex = fTimeMarker.getTimesliceIndex();
        final long curTsInMillis = fTimeMarker.getTimesliceTimestampInMillis();
        final long exactTsInMillis = fTimeMarker.getExactTimestampInMillis();
        
		output.packUnsigned((fFrequency.getPeriodInMilliseconds() / (15*1000)) - 1 , false);
		
		output.packUnsigned(tsIndex, false);
    	// tsIndex must not be zero, since the integer division would throw ArithmeticException.
    	final int tsPeriodSec = (int)(curTsInMillis / tsIndex / 1000);
    	output.packUnsigned(tsPeriodSec, false);
    	
		final long msOffsetToNow = exactTsInMillis - curTsInMillis;
        output.packUnsigned(msOffsetToNow, true);
        
        /*
         * Not all of the data can go into the packed integer buffer: string values
         * and the metrics themselves are written out separately.  So the numeric data
         * is packed into a big bit array first, and then we go back through the data set
         * to write the other metric values
         */
        final Set<Map.Entry<Metric,Object>> entrySet = fTimeAggregatedData.entrySet();
        final int numberOfElements = entrySet.size();
        output.packUnsigned(numberOfElements, false);
        
        long startTSOffset = curTsInMillis;
        long stopTSOffset = curTsInMillis;
        
        Iterator<Map.Entry<Metric,Object>> iter = entrySet.iterator();
        while( iter.hasNext() ) {
        	// This cast needs a harvested set, in which every value is a MetricData rather than a
        	// gatherer.
        	final MetricData md = (MetricData)iter.next().getValue();
        	final ATimeslicedValue timeslicedValue = (ATimeslicedValue)md.getDataValue();
        	
        	// timestamps are delta-encoded against the previous differing timestamp
        	final long startTsInMs = timeslicedValue.getStartTimestampInMillis();
        	final long offsetFromCurTsToMetricStart = startTSOffset - startTsInMs;
        	output.packUnsigned(offsetFromCurTsToMetricStart, true);
        	if(offsetFromCurTsToMetricStart != 0) 
        		startTSOffset = startTsInMs;

        	final long stopTsInMs = timeslicedValue.getStopTimestampInMillis();
        	final long offsetFromCurTsToMetricStop = stopTsInMs - stopTSOffset;
        	output.packUnsigned(offsetFromCurTsToMetricStop, true);
        	if(offsetFromCurTsToMetricStop != 0) 
        		stopTSOffset = stopTsInMs;
        	output.packUnsigned(timeslicedValue.getDataPointCount(), true);
        	
    		if(timeslicedValue instanceof IntegerTimeslicedValue) {
    			final int minimum = ((IntegerTimeslicedValue) timeslicedValue).getMinimum();
    			final int value = ((IntegerTimeslicedValue) timeslicedValue).getValue();
    			final int maximum = ((IntegerTimeslicedValue) timeslicedValue).getMaximum();
    			output.packUnsigned(minimum, true);
    			output.packUnsigned(value - minimum, true);
    			output.packUnsigned(maximum - value, true);
    			output.writeInt(1, timeslicedValue.dataIsAbsent() ? 1 : 0);
        	}
    		else if(timeslicedValue instanceof LongTimeslicedValue) {
    			final long minimum = ((LongTimeslicedValue) timeslicedValue).getMinimumAsLong();
    			final long value = ((LongTimeslicedValue) timeslicedValue).getValueAsLong();
    			final long maximum = ((LongTimeslicedValue) timeslicedValue).getMaximumAsLong();
    			output.packUnsigned(minimum, true);
    			output.packUnsigned(value - minimum, true);
    			output.packUnsigned(maximum - value, true);
    			output.writeInt(1, timeslicedValue.dataIsAbsent() ? 1 : 0);
    		}
        }
        
        final int packetSizeInInts = output.getUsedBits() >> 5;
        // now that we've encoded all our data, we can write out the packet
        out.writeInt(packetSizeInInts);
        final int[] intBuffer = output.getBuffer();
        // The loop uses <= so the trailing partly filled int is also sent. For example, 70 used
        // bits gives a count of 2 and three ints written; the reader adds 1 to the count.
        for(int intCtr = 0; intCtr <= packetSizeInInts; ++intCtr) {
        	out.writeInt(intBuffer[intCtr]);
        }
        
        /*
         * Now that all of the properly packed integer based metric 
         * values are written, we can write out the rest of the metrics
         * and their accompanying non-integer data
         */
        iter = entrySet.iterator();
        // This second pass must visit entries in the same order as the first. The reader pairs
        // each metric object with its packed fields by position only, so the map must not change
        // between the passes.
        while( iter.hasNext() ) 
		{
       		final Map.Entry<Metric,Object> entry = iter.next();
       		final Metric key = entry.getKey();
       		out.writeObject(key);
       		final ATimeslicedValue timeslicedValue = 
       			(ATimeslicedValue)((MetricData)entry.getValue()).getDataValue();
       		// Strings do not go into the bit array. They follow their metric, and only when the
       		// count is nonzero, as the reader expects.
       		if(timeslicedValue.getDataPointCount() != 0 && 
       					timeslicedValue instanceof StringTimeslicedValue) {
       				out.writeUTF(timeslicedValue.getValueAsString());
       		}
        }
	}
	
    /**
     * Stringify this object for debugging purposes
     */
    public String toString() {
        String s = "";
        s += "Time: " + getStopTime();
        s += ", Frequency: " + fFrequency.getPeriodInSeconds() + "s";
        s += ", Count: " + getCount();
        return s;
    }
    
    /**
     * Check to see if the clamped count is hit.  If so, TS Result Set is clamped
     * does have metrics above and beyond what's displayed in
     * the filtered set.
     * @return - <B>TRUE</B> if the clamped count threshold is hit
     */
    public boolean isClamped()
    {
        // For example, with a clamp of 100, a count of 100 and 250 matched, the set is clamped.
        if ((getCount() >= getClampedCount()) && 
            (getTotalMatchedCount() > getClampedCount())) {
                return true;
           }
        else {
            return false;
        }
    }
    
    /** 
     * Re-filter the timesliced resultset to ensure consistent TopN & clamped count data 
     */
	public void refilterTopN() {    
		if(fFilter != null && fFilter.isActive()) {
			fFilter.filterMetrics(fTimeAggregatedData);
		}
	}
	
}
