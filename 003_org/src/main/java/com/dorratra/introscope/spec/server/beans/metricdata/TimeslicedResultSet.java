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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The metric data of a single time slice. Time aggregated data is collected per metric;
 * summary aggregated data is gathered under the read lock and harvested under the write lock
 * into the time aggregated data.
 */
public final class TimeslicedResultSet implements IConstructorExternalizable, ITimeslicedResultSet
{
	/**
	 * Shared zero-length array. It holds no elements, so it can be handed to any caller.
	 */
	public static final TimeslicedResultSet[] kEmptyTimeslicedResultSet = new TimeslicedResultSet[0];

	/**
	 * The TimeMarker associated with the time slice this result represents.
	 */
	private final TimeMarker fTimeMarker;
	/**
	 * The frequency of this time slice.
	 */
	private final Frequency fFrequency;
	/**
	 * Per metric, either the received MetricData or the IGatherer aggregating it.
	 * Is never null.
	 */
	private final Map<Metric, Object> fTimeAggregatedData;
	/**
	 * Contains all the results of summary aggregation as they are aggregated
	 */
	private volatile Map<Metric, IGatherer> fSummaryAggregatedData;
	/**
	 * Holds the contents of the aggregators as an array of MetricData
	 */
	private volatile MetricData[] fAggregatedDataValues;
	/**
	 * Holds the total number of matched metrics before the top-N filter was applied.
	 */
	private int fTotalCount;
	/**
	 * Flags if this dataset has already been harvested; time aggregated data added
	 * afterwards is ignored.
	 */
	private volatile boolean fHarvested = false;

	/**
	 * Holds the settings which will be used to filter this metric data, if any.
	 */
	private TopNFilter fFilter;
	private ReadWriteLock fLock;
	private int fClampedCount;
	/**
	 * Shared by every instance built as an empty timeslice. Those instances are already harvested,
	 * so addTimeAggregatedData never writes to this map.
	 */
	private static final Map<Metric, Object> kEmptyDataSet = new HashMap<Metric, Object>();

	/**
	 * Rebuilds a set written by writeExternal. The bit packet comes first, then one Metric object
	 * per entry in the same order, each followed by its UTF string if it is a string value with
	 * data points. The result is harvested and has no lock, so lock calls are skipped.
	 */
	public TimeslicedResultSet(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fClampedCount = Integer.MAX_VALUE;
		
		fHarvested = true;

		// The header counts full ints only, and the writer sends one more for the partial tail. A
		// header of Integer.MAX_VALUE wraps to negative here and is rejected.
		int packetSizeInInts = in.readInt() + 1;
		if (packetSizeInInts < 0)
			throw new IOException("Invalid packet size: " + packetSizeInInts);
		int[] compressedPacket = readPacket(in, packetSizeInInts);
		CircularBitArray input = new CircularBitArray(compressedPacket);

		fTotalCount = (int) input.unpackUnsigned(false);
		// The packed field holds the count plus one, so a packed 0 reads back as -1.
		fClampedCount = (int)input.unpackUnsigned(false)-1;
		
		// The period is stored in 15-second steps minus one. For example, 60,000 ms packs as 3 and
		// reads back as (3 + 1) * 15000. Only positive multiples of 15 s survive the round trip.
		fFrequency = Frequency.getFrequencyInMillis((input.unpackUnsigned(false) + 1) * 15000);
		
		long timesliceIdx = input.unpackUnsigned(false);
		long tsPeriod = input.unpackUnsigned(true);
		// The slice timestamp is the period in seconds times the index, e.g. 15 s * 100 =
		// 1,500,000 ms. The exact time follows as an offset from it.
		long curTsInMs = tsPeriod * timesliceIdx * 1000;
		long now = curTsInMs + input.unpackUnsigned(true);
		fTimeMarker = new TimeMarker(0, now, timesliceIdx, (int) tsPeriod);

		int numberOfEntries = (int) input.unpackUnsigned(false);

		long startTSOffset = curTsInMs;
		long stopTSOffset = curTsInMs;

		fTimeAggregatedData = new HashMap<Metric, Object>();
		for (int i = 0; i < numberOfEntries; i++)
		{
			Metric metric = (Metric) in.readObject();
			int typeCookie = metric.getAttributeType();

			// Start times are delta coded against the previous entry's start, beginning at the
			// slice timestamp and counted backwards. For example, slice 1,500,000 with offset
			// 15,000 gives 1,485,000, and a following entry with the same start packs 0 and keeps
			// that reference.
			long offsetFromCurTsToMetricStart = input.unpackUnsigned(true);
			long startTimestamp = startTSOffset - offsetFromCurTsToMetricStart;
			if (offsetFromCurTsToMetricStart != 0)
				startTSOffset = startTimestamp;

			// Stop times are delta coded forwards against the previous entry's stop.
			long offsetFromCurTsToMetricStop = input.unpackUnsigned(true);
			long stopTimestamp = stopTSOffset + offsetFromCurTsToMetricStop;
			if (offsetFromCurTsToMetricStop != 0)
				stopTSOffset = stopTimestamp;

			int dataPointCount = (int) input.unpackUnsigned(false);
			IMetricDataValue timeslicedValue;
			if (TypeInquisitor.isInteger(typeCookie))
			{
				// Values are stored as minimum, value minus minimum and maximum minus value, then
				// rebuilt by running sums. For example, 3, 5, 9 packs as 3, 2, 4.
				int minimum = (int) input.unpackUnsigned(false);
				int value = minimum + (int) input.unpackUnsigned(false);
				int maximum = value + (int) input.unpackUnsigned(false);
				boolean dataIsAbsent = input.readInt(1) == 1;
				timeslicedValue = new IntegerTimeslicedValue(typeCookie, startTimestamp, stopTimestamp, null, dataPointCount, dataIsAbsent, value, minimum, maximum);
			}
			else if (TypeInquisitor.isLong(typeCookie))
			{
				long minimum = input.unpackUnsigned(true);
				long value = minimum + input.unpackUnsigned(true);
				long maximum = value + input.unpackUnsigned(true);
				boolean dataIsAbsent = input.readInt(1) == 1;
				timeslicedValue = new LongTimeslicedValue(typeCookie, startTimestamp, stopTimestamp, null, dataPointCount, dataIsAbsent, value, minimum, maximum);
			}
			else
			{
				// Strings are not in the bit packet. They follow the Metric in the object stream,
				// and only when there are data points; otherwise the value is empty.
				String value = (dataPointCount != 0) ? in.readUTF() : "";
				timeslicedValue = new StringTimeslicedValue(typeCookie, startTimestamp, stopTimestamp, null, value);
			}
			fTimeAggregatedData.put(metric, new MetricData(metric, fFrequency, timeslicedValue));
		}
	}

	/**
	 * Reads the given number of ints from the stream, growing the buffer as data arrives.
	 */
	private static int[] readPacket(ObjectInput in, int size) throws IOException
	{
		// The buffer starts at most at 0x4000 ints and doubles on demand, so a large size in the
		// header only costs memory as ints actually arrive. A short stream ends in an EOFException
		// from readInt.
		int[] packet = new int[Math.min(size, 0x4000)];
		for (int i = 0; i < size; i++)
		{
			if (i == packet.length)
				packet = Arrays.copyOf(packet, (int) Math.min((long) size, 2L * packet.length));
			packet[i] = in.readInt();
		}
		return packet;
	}

	/**
	 * Constructs an empty, collecting TimeslicedResultSet.
	 */
	public TimeslicedResultSet(TimeMarker timeSlice, Frequency frequency)
	{
		fClampedCount = Integer.MAX_VALUE;
		
		fTimeMarker = timeSlice;
		fFrequency = frequency;
		// Collecting form: a concurrent map plus a read/write lock, so adds can come from several
		// threads.
		fTimeAggregatedData = new ConcurrentHashMap<Metric, Object>();
		fLock = new ReentrantReadWriteLock();
	}

	/**
	 * Constructs a TimeslicedResultSet without a lock. If createAnEmptyTimeslice is set,
	 * the result set is empty and already harvested.
	 */
	public TimeslicedResultSet(TimeMarker timeSlice, Frequency frequency, boolean createAnEmptyTimeslice)
	{
		fClampedCount = Integer.MAX_VALUE;

		fTimeMarker = timeSlice;
		fFrequency = frequency;
		if (createAnEmptyTimeslice)
		{
			fTimeAggregatedData = kEmptyDataSet;
			fHarvested = true;
		}
		else
		{
			// This variant has no lock, so summary adds and harvests run without read/write
			// guarding.
			fTimeAggregatedData = new HashMap<Metric, Object>();
			fLock = null;
		}
	}

	/**
	 * Constructs an already harvested TimeslicedResultSet with data.
	 */
	public TimeslicedResultSet(TimeMarker timeSlice, Frequency frequency, int totalCount, int clampedCount, MetricData[] data)
	{
		fClampedCount = Integer.MAX_VALUE;
		
		fTimeAggregatedData = new HashMap<Metric, Object>();
		// If two entries share a metric, the later one replaces the earlier.
		for (MetricData element : data)
			fTimeAggregatedData.put(element.getMetric(), element);
		fTimeMarker = timeSlice;
		fFrequency = frequency;
		fTotalCount = totalCount;
		fClampedCount = clampedCount;
		fHarvested = true;
	}

	/**
	 * Marks this dataset as harvested.
	 */
	public void setHarvested()
	{
		fHarvested = true;
	}

	/**
	 * Gets the main TimeMarker for this time slice.
	 *
	 * @return the time marker for this time slice
	 */
	public TimeMarker getTimeMarker()
	{
		return fTimeMarker;
	}

	/**
	 * Gets the start time for this time slice.
	 *
	 * @return the start time in ms
	 */
	public long getStartTime()
	{
		// The slice covers one period ending at its timestamp. For example, 1,500,000 with a
		// 15,000 ms period starts at 1,485,000.
		return fTimeMarker.getTimesliceTimestampInMillis() - fFrequency.getPeriodInMilliseconds();
	}

	/**
	 * Gets the stop time for this time slice.
	 */
	public long getStopTime()
	{
		return fTimeMarker.getTimesliceTimestampInMillis();
	}

	/**
	 * Gets the period associated with this time slice (or summary aggregation period).
	 *
	 * @return the Frequency associated with this time slice
	 */
	public Frequency getPeriod()
	{
		return fFrequency;
	}

	/**
	 * Adds the MetricData object to the result set. MetricData objects with the same
	 * getMetric() are handled as being the same metric. Any value not presently in the
	 * collecting result set is added, and values for the same metric are aggregated as a
	 * single value. If this TimeslicedResultSet has already been harvested, the data is
	 * silently ignored.
	 *
	 * @param data the MetricData to be added to the result set
	 * @throws IncompatibleTypesException if the new MetricData has a different type than
	 *                                   previously received data for that metric.
	 */
	public synchronized void addData(MetricData data) throws IncompatibleTypesException
	{
		addTimeAggregatedData(data);
	}

	/**
	 * The first value for a metric is stored as plain MetricData. A second value replaces it with
	 * a gatherer seeded with the first, and every later value goes into that gatherer. The map
	 * lock covers only the swap; the value is fed to the gatherer under the gatherer's own lock.
	 */
	public void addTimeAggregatedData(MetricData metricData) throws IncompatibleTypesException
	{
		// After harvest, values are dropped silently, including those passed in by
		// harvestSummaryData.
		if (fHarvested)
			return;

		Metric metric = metricData.getMetric();

		Object prev;
		IGatherer gatherer;

		synchronized (fTimeAggregatedData)
		{
			// With no previous value, the MetricData itself is the stored result.
			if ((prev = fTimeAggregatedData.put(metric, metricData)) == null)
				return;

			/**
			 * if the map value has changed, a second thread put a gatherer into the map,
			 * so synchronize on the gatherer and add metricData into it.
			 */

			Object o = fTimeAggregatedData.get(metric);
			if (o instanceof MetricData)
			{
				if (prev instanceof MetricData)
				{
					gatherer = GathererFactory.newTimeAggregatingGathererByType(metric.getAttributeType(), getStartTime());
					gatherer.acceptValueNonSync(((MetricData) prev).getDataValue());
				}
				else
					gatherer = (IGatherer) prev;
				// put returns the MetricData just stored, which is the value still to be fed
				// below.
				prev = fTimeAggregatedData.put(metric, gatherer);
			}
			else
				gatherer = (IGatherer) o;

			// When a gatherer was already present, prev is that gatherer, so the new value is used
			// directly.
			if (!(prev instanceof MetricData))
				prev = metricData;
		}

		synchronized (gatherer)
		{
			gatherer.acceptValueNonSync(((MetricData) prev).getDataValue());
		}
	}

	/**
	 * Adders share the read lock. harvestSummaryData takes the write lock to swap the map, so no
	 * adder is still inside a map being harvested. Must not be called once the set is harvested.
	 */
	public void addSummaryAggregatedData(MetricData data) throws IncompatibleTypesException
	{
		if (fLock != null)
			fLock.readLock().lock();
		try
		{

		Assertion.wilyAssert(!fHarvested);

		Map<Metric, IGatherer> aggregatedData = fSummaryAggregatedData;
		// The map is created lazily and re-checked under the monitor, so concurrent first adds
		// share one map. The volatile field publishes it to other threads.
		if (aggregatedData == null)
		{
			synchronized (this)
			{
				if (fSummaryAggregatedData != null)
					aggregatedData = fSummaryAggregatedData;
				else
				{
					aggregatedData = new ConcurrentHashMap<Metric, IGatherer>();
					fSummaryAggregatedData = aggregatedData;
				}
			}
		}
		IGatherer gatherer = aggregatedData.get(data.getMetric());
		if (gatherer == null)
		{
			gatherer = GathererFactory.newSpaceAggregatingGathererByType(data.getMetric().getAttributeType(), getStartTime());
			IGatherer existing = aggregatedData.putIfAbsent(data.getMetric(), gatherer);
			if (existing != null)
				gatherer = existing;
		}

		// The gatherer lock serializes accepts against harvestAndReinitializeNonSync on the same
		// gatherer.
		synchronized (gatherer)
		{
			gatherer.acceptValueNonSync(data.getDataValue());
		}

		}
		finally
		{
			if (fLock != null)
				fLock.readLock().unlock();
		}
	}

	/**
	 * Detaches the summary map under the write lock, then harvests it without the lock; adds
	 * arriving meanwhile start a new map. Each summary becomes one time-aggregated value, so this
	 * must run before harvestTimeDataAndMarkTimesliceHarvested, or its values are dropped.
	 */
	public void harvestSummaryData(long now)
	{
		if (fLock != null)
			fLock.writeLock().lock();

		Map<Metric, IGatherer> aggregatedData = fSummaryAggregatedData;
		fSummaryAggregatedData = null;

		if (fLock != null)
			fLock.writeLock().unlock();

		if (aggregatedData == null)
			return;

		for (Map.Entry<Metric, IGatherer> entry : aggregatedData.entrySet())
		{
			Metric metric = entry.getKey();
			IGatherer gatherer = entry.getValue();

			IMetricDataValue value;
			synchronized (gatherer)
			{
				value = gatherer.harvestAndReinitializeNonSync(now);
			}

			try
			{
				addTimeAggregatedData(new MetricData(metric, Frequency.kDefaultSystemFrequency, value));
			}
			catch (IncompatibleTypesException e)
			{
				// The checked exception is rethrown as an unchecked error.
				throw new UnexpectedExceptionError(e);
			}
		}
	}

	/**
	 * In order to be a true time sliced result set, all of the metric data values must have a
	 * relativistically equivalent time slice, sliced by the same chunk time.
	 */
	public void harvestTimeDataAndMarkTimesliceHarvested(long now)
	{
		if (fLock != null)
			fLock.writeLock().lock();

		// The write lock waits out summary adds in progress; later adds fail the not-harvested
		// assertion.
		Assertion.wilyAssert(!fHarvested);
		fHarvested = true;

		if (fLock != null)
			fLock.writeLock().unlock();

		// Only values of existing keys are replaced below, so the key set does not change while it
		// is iterated.
		Set<Metric> metricList = fTimeAggregatedData.keySet();
		for (Metric metric : metricList)
		{
			Object prev = fTimeAggregatedData.get(metric);

			/**
			 * if no thread has touched data for the metric, continue with the next metric.
			 */

			if (prev == null)
				continue;

			IMetricDataValue value;

			/**
			 * Take the gatherer, tell it that the time slice is over, and retrieve a time
			 * aggregating collection value.
			 */

			if (prev instanceof IGatherer)
			{
				IGatherer gatherer = (IGatherer) prev;
				synchronized (gatherer)
				{
					value = gatherer.harvestAndReinitializeNonSync(now);
				}
			}			/**
			 * if the time slice so happens to have the same start and end as now, AND the
			 * frequency of data received for the time slice is consistent with our frequency
			 * expectations, then the metric data we already have is already correct. If this
			 * is not all true, though, the timeslice is inconsistent, and needs to be fixed.
			 */
			else
			{
				MetricData metricData = (MetricData) prev;
				ATimeslicedValue tableValue = (ATimeslicedValue) metricData.getDataValue();
				// Restamps a raw value to exactly one period ending at now, e.g. now 1,500,000
				// with period 15,000 gives 1,485,000 to 1,500,000. Frequency is compared by
				// identity. Type, blame stack, count, absent flag and values carry over.
				long expectedStart = now - fFrequency.getPeriodInMilliseconds();
				if ((tableValue.getStartTimestampInMillis() == expectedStart)
					&& (tableValue.getStopTimestampInMillis() == now)
					&& (metricData.getFrequency() == fFrequency))
					continue;

				int type = tableValue.getType();
				BlameStackSnapshot blameStack = tableValue.getBlameStackSnapshot();
				boolean isAbsent = tableValue.dataIsAbsent();
				long dataPointCount = tableValue.getDataPointCount();

				if (tableValue instanceof StringTimeslicedValue)
				{
					StringTimeslicedValue stringValue = (StringTimeslicedValue) tableValue;
					value = new StringTimeslicedValue(type, expectedStart, now, blameStack, dataPointCount, isAbsent, stringValue.getString());
				}
				else if (tableValue instanceof IntegerTimeslicedValue)
				{
					IntegerTimeslicedValue intValue = (IntegerTimeslicedValue) tableValue;
					value = new IntegerTimeslicedValue(type, expectedStart, now, blameStack, dataPointCount, isAbsent, intValue.getValue(), intValue.getMinimum(), intValue.getMaximum());
				}
				else
				{
					LongTimeslicedValue longValue = (LongTimeslicedValue) tableValue;
					value = new LongTimeslicedValue(type, expectedStart, now, blameStack, dataPointCount, isAbsent, longValue.getValue(), longValue.getMinimum(), longValue.getMaximum());
				}
			}
			// After this, every map value is MetricData, which getValue, iterator, toArray and
			// writeExternal cast to.
			fTimeAggregatedData.put(metric, new MetricData(metric, fFrequency, value));
		}

		// Top-N is applied only once all values are final.
		refilterTopN();
	}

	/**
	 * Get the number of metrics in the data set.
	 */
	public int getCount()
	{
		return fTimeAggregatedData.size();
	}

	/**
	 * Set the total number of matched metrics in this time slice.
	 */
	public void setTotalCount(int totalCount)
	{
		fTotalCount = totalCount;
	}

	public int getClampedCount()
	{
		return fClampedCount;
	}

	public void setClampedCount(int clampedCount)
	{
		fClampedCount = clampedCount;
	}
	
	/**
	 * Get the total number of matched metrics in this time slice.
	 */
	public int getTotalMatchedCount()
	{
		return fTotalCount;
	}

	/**
	 * Set that metric data should be filtered.
	 */
	public void setFilter(TopNFilter filter)
	{
		// A filter can be set once; setting it again is allowed only with the same instance.
		Assertion.wilyAssert((fFilter == null) || (fFilter == filter));
		fFilter = filter;
	}

	/**
	 * Get the IMetricDataValue for the metric specified.
	 */
	public IMetricDataValue getValue(Metric metric)
	{
		Assertion.wilyAssert(fHarvested == true);
		Object value = fTimeAggregatedData.get(metric);
		return (value == null) ? null : ((MetricData) value).getDataValue();
	}

	/**
	 * Call a MetricProcessor with the contents of this TimeslicedResultSet.
	 */
	public void processMetrics(IMetricProcessor processor) throws IncompatibleTypesException
	{
		Assertion.wilyAssert(fHarvested == true);
		for (Iterator it = fTimeAggregatedData.values().iterator(); it.hasNext(); processor.processMetric((MetricData) it.next()))
			;
	}

	/**
	 * Get the iterator for the time aggregated data contents.
	 */
	public Iterator<MetricData> getMetricDataIterator()
	{
		return iterator();
	}

	public Iterator<MetricData> iterator()
	{
		Assertion.wilyAssert(fHarvested == true);
		Iterator metricData = fTimeAggregatedData.values().iterator();

		return metricData;
	}

	/**
	 * Get an array of the metric values for this time slice.
	 *
	 * @return an array of MetricData objects, sorted by the filter if one is set.
	 */
	public MetricData[] toArray()
	{
		Assertion.wilyAssert(fHarvested == true);
		// The array is built once and cached, so map changes after the first call are not
		// reflected. It is re-checked under the map lock so concurrent callers share one sorted
		// array.
		MetricData[] output = fAggregatedDataValues;
		if (output == null)
		{
			synchronized (fTimeAggregatedData)
			{
				output = fAggregatedDataValues;
				if (output == null)
				{
					fAggregatedDataValues = output = fTimeAggregatedData.values().toArray(new MetricData[fTimeAggregatedData.size()]);
					if (fFilter != null)
						fFilter.sortMetrics(output);
				}
			}
		}

		return output;
	}

	/**
	 * Get the Metrics in this result set.
	 *
	 * @return array of Metric objects.
	 */
	public Metric[] getMetricNames()
	{
		Set<Metric> metricData = fTimeAggregatedData.keySet();

		return metricData.toArray(new Metric[metricData.size()]);
	}

	/**
	 * Writes the counts, the time marker and the timestamps and numeric values of all
	 * metrics as a bit-packed int packet, followed by the Metric objects and, for
	 * string values with data points, their strings.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Expects a harvested set: every map value is cast to MetricData holding an
		// ATimeslicedValue.
		final int kStartCapacity = 0x4000;
		int[] startBuf = new int[kStartCapacity];
		CircularBitArray output = new CircularBitArray(startBuf);

		output.packUnsigned(fTotalCount, false);
		// Stored as the count plus one so that -1 packs as unsigned 0.
		output.packUnsigned(fClampedCount+1, false);

		int tsIndex = fTimeMarker.getTimesliceIndex();
		long curTsInMillis = fTimeMarker.getTimesliceTimestampInMillis();
		long exactTsInMillis = fTimeMarker.getExactTimestampInMillis();
		
		output.packUnsigned(fFrequency.getPeriodInMilliseconds() / 15000L - 1, false);
		output.packUnsigned(tsIndex, false);
		// Period seconds are recovered as timestamp / index / 1000, e.g. 1,500,000 / 100 / 1000 =
		// 15. This needs a non-zero index, and the reader gets the timestamp back only if it is a
		// whole multiple of index seconds.
		int tsPeriodSec = (int)(curTsInMillis / (long)tsIndex / 1000L);
		output.packUnsigned(tsPeriodSec, false);
		long msOffsetToNow = exactTsInMillis - curTsInMillis;
		output.packUnsigned(msOffsetToNow, true);

		// The same entry set is iterated twice, for the packet and then for the objects, and the
		// reader pairs them by position. The map must not change in between.
		Set entrySet = fTimeAggregatedData.entrySet();
		int numberOfElements = entrySet.size();
		output.packUnsigned(numberOfElements, false);
		
		long startTSOffset = curTsInMillis;
		long stopTSOffset = curTsInMillis;
		for (Iterator iter = entrySet.iterator();iter.hasNext();)
		{
			MetricData md = (MetricData)((Map.Entry)iter.next()).getValue();
			ATimeslicedValue timeslicedValue = (ATimeslicedValue)md.getDataValue();

			long startTsInMs = timeslicedValue.getStartTimestampInMillis();
			long offsetFromCurTsToMetricStart = startTSOffset - startTsInMs;
			output.packUnsigned(offsetFromCurTsToMetricStart, true);
			if (offsetFromCurTsToMetricStart != 0)
				startTSOffset = startTsInMs;

			long stopTsInMs = timeslicedValue.getStopTimestampInMillis();
			long offsetFromCurTsToMetricStop = stopTsInMs - stopTSOffset;
			output.packUnsigned(offsetFromCurTsToMetricStop, true);
			if (offsetFromCurTsToMetricStop != 0)
			stopTSOffset = stopTsInMs;

			output.packUnsigned(timeslicedValue.getDataPointCount(), true);

			if (timeslicedValue instanceof IntegerTimeslicedValue)
			{
				int minimum = ((IntegerTimeslicedValue)timeslicedValue).getMinimum();
				int value = ((IntegerTimeslicedValue)timeslicedValue).getValue();
				int maximum = ((IntegerTimeslicedValue)timeslicedValue).getMaximum();

				output.packUnsigned(minimum, true);
				output.packUnsigned(value - minimum, true);
				output.packUnsigned(maximum - value, true);

				output.writeInt(1, timeslicedValue.dataIsAbsent() ? 1 : 0);
			}
			else if (timeslicedValue instanceof LongTimeslicedValue)
			{
				long minimum = ((LongTimeslicedValue)timeslicedValue).getMinimumAsLong();
				long value = ((LongTimeslicedValue)timeslicedValue).getValueAsLong();
				long maximum = ((LongTimeslicedValue)timeslicedValue).getMaximumAsLong();

				output.packUnsigned(minimum, true);
				output.packUnsigned(value - minimum, true);
				output.packUnsigned(maximum - value, true);

				output.writeInt(1, timeslicedValue.dataIsAbsent() ? 1 : 0);
			}
		}

			//send the packet header
		int packetSizeInInts = output.getUsedBits() >> 5;
		// The header is the count of full 32-bit ints, and one more int is sent for the tail. For
		// example, 70 used bits send header 2 and then 3 ints.
		out.writeInt(packetSizeInInts);
		packetSizeInInts++; // include partial int
		
			//send the packet
		int[] intBuffer = output.getBuffer();
		for (int intCtr = 0; intCtr < packetSizeInInts; intCtr++)
			out.writeInt(intBuffer[intCtr]);

		//write the data that needs to be sent with ObjectOutputs
		Iterator iter = entrySet.iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			
			Metric key = (Metric)entry.getKey();
			out.writeObject(key);
			
			ATimeslicedValue timeslicedValue = (ATimeslicedValue)((MetricData)entry.getValue()).getDataValue();
			if	(
					timeslicedValue.getDataPointCount() != 0 &&
					timeslicedValue instanceof StringTimeslicedValue
				)
				out.writeUTF(timeslicedValue.getValueAsString());
		}
	}

	public String toString()
	{
		String s = "";
		s += "Time: " + getStopTime();
		s += ", Frequency: " + fFrequency.getPeriodInSeconds() + "s";
		s += ", Count: " + getCount();

		return s;
	}

	public boolean isClamped()
	{
		// Clamped when at least clampedCount metrics are held and more than that matched, e.g.
		// limit 100, 100 held, 250 matched. With the default Integer.MAX_VALUE this is never true.
		if (getCount() >= getClampedCount() && getTotalMatchedCount() > getClampedCount())
			return true;
		
		return false;
	}

	public void refilterTopN()
	{
		if (fFilter != null && fFilter.isActive())
			fFilter.filterMetrics(fTimeAggregatedData);
					
	}
}
