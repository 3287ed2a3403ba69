/*
 * Tracks per-connection socket metrics for the agent: a metric name and a data accumulator for
 * each slot given by the k-constants, plus atomic counters for bandwidth, concurrent readers and
 * writers, and accept, connect and close events. Instrumentation calls the set, add and remove
 * methods, which change a counter and raise its volatile touched flag. A periodic poller then
 * calls pollConcurrentMetrics, which pushes each touched counter into its accumulator and clears
 * every flag. loopMetricPoller folds a per-socket cache into a shared one held in
 * SocketFormatterCache's static maps, keyed by this cache's port for server connections, or by
 * host name and then port for client connections.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.adt.ConcurrentHighPerformanceLRUHashMap;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SocketFormatMetricsCache 
{

	/**
	 * Slot indexes into fAccumulators and fFormattedMetrics; each counter below uses the slot of
	 * the same name.
	 */
	public static final int kInputStream		 				= 8;
	public static final int kOutputStream		 				= 7;
	public static final int kConcurrentWriters					= 6;
	public static final int kConcurrentReaders					= 5;
	public static final int kCloseCounter						= 4;
	public static final int kAcceptCounter						= 3;
	public static final int kConnectCounter						= 2;
	public static final int	kBackendTracer						= 9;
	public static final int kCacheOnAllocate					= 0;
	public static final int kCacheOnFinish						= 1;

	public static final int	kAppMapComponent					= 10;
	/**
	 * 10 + 1 = 11 slots, indexes 0 to 10; a slot above kAppMapComponent needs this changed, or the
	 * array getters and setters throw ArrayIndexOutOfBoundsException.
	 */
	private static final int kNumberOfMetricsCached 			= (kAppMapComponent + 1);

	/**
	 * Per slot, the accumulator that receives a counter's values; elements start null and are
	 * filled through setAccumulators, and a null slot makes checkAccumulator skip that counter.
	 */
	private final IDataAccumulator[] fAccumulators;
	/**
	 * Per slot, the metric name that checkAccumulator uses to fetch a fresh accumulator when the
	 * stored one has been removed.
	 */
	private final String[] fFormattedMetrics;

	private final String fHostName;
	private final String fHostAddress;
	private final String fLocalAddress;
	private final int fPort;
	
	private String fResourceName;

	private boolean fIsClientConnection;

	/**
	 * Bandwidth and event counters are drained to zero on each poll, while the concurrent reader
	 * and writer counts are running totals that polls read without resetting.
	 */
	private AtomicInteger fInputStream = new AtomicInteger();
	private AtomicInteger fOutputStream = new AtomicInteger();
	private AtomicInteger fConcurrentWriters = new AtomicInteger();
	private AtomicInteger fConcurrentReaders = new AtomicInteger();
	private AtomicLong fCloseCounter = new AtomicLong();
	private AtomicLong fAcceptCounter = new AtomicLong();
	private AtomicLong fConnectCounter = new AtomicLong();
	
	// Flags marking which counters changed since the last poll
	private volatile boolean fInputStreamTouched = false;
	private volatile boolean fOutputStreamTouched = false;
	private volatile boolean fConcurrentWritersTouched = false;
	private volatile boolean fConcurrentReadersTouched = false;
	private volatile boolean fCloseCounterTouched = false;
	private volatile boolean fAcceptCounterTouched = false;
	private volatile boolean fConnectCounterTouched = false;

	public SocketFormatMetricsCache(String localAddress, String hostName, String hostAddress, int port)
	{
		fHostName = hostName;
		fHostAddress = hostAddress;
		fLocalAddress = localAddress;
		fPort = port;

		fFormattedMetrics = new String[kNumberOfMetricsCached];
		fAccumulators = new IDataAccumulator[kNumberOfMetricsCached];

		fInputStreamTouched = false;
		fOutputStreamTouched = false;
		fConcurrentWritersTouched = false;
		fConcurrentReadersTouched = false;
		fCloseCounterTouched = false;
		fAcceptCounterTouched = false;
		fConnectCounterTouched = false;
	}

	/**
	 * Builds a cache that takes over the source's pending values; names, accumulators and touched
	 * flags carry over, and the two arrays are the same objects, so setFormattedMetrics or
	 * setAccumulators on either cache is seen by both.
	 */
	public SocketFormatMetricsCache(SocketFormatMetricsCache cache) 
	{
		fHostName = cache.fHostName;
		fHostAddress = cache.fHostAddress;
		fLocalAddress = cache.fLocalAddress;
		fPort = cache.fPort;

		fFormattedMetrics = cache.fFormattedMetrics;
		fAccumulators = cache.fAccumulators;
		
		fInputStreamTouched = cache.fInputStreamTouched;
		fOutputStreamTouched = cache.fOutputStreamTouched;
		fConcurrentWritersTouched = cache.fConcurrentWritersTouched;
		fConcurrentReadersTouched = cache.fConcurrentReadersTouched;
		fCloseCounterTouched = cache.fCloseCounterTouched;
		fAcceptCounterTouched = cache.fAcceptCounterTouched;
		fConnectCounterTouched = cache.fConnectCounterTouched;

		//Transfer atomic values to the "new" cache, resetting them in the source cache.
		fInputStream = new AtomicInteger(cache.fInputStream.getAndSet(0));
		fOutputStream = new AtomicInteger(cache.fOutputStream.getAndSet(0));
		fConcurrentWriters = new AtomicInteger(cache.fConcurrentWriters.getAndSet(0));
		fConcurrentReaders = new AtomicInteger(cache.fConcurrentReaders.getAndSet(0));
		fCloseCounter = new AtomicLong(cache.fCloseCounter.getAndSet(0));
		fAcceptCounter = new AtomicLong(cache.fAcceptCounter.getAndSet(0));
		fConnectCounter = new AtomicLong(cache.fConnectCounter.getAndSet(0));
		
		fResourceName = cache.fResourceName;
		fIsClientConnection = cache.fIsClientConnection;
	}
	
	/**
	 * The position is not range-checked, so a value outside 0 to 10 throws.
	 */
	public final String getFormattedMetrics(int position)
	{
		return fFormattedMetrics[position];
	}

	public final void setFormattedMetrics(String value, int position)
	{
		fFormattedMetrics[position] = value;
	}

	public final IDataAccumulator getAccumulators(int position)
	{
		return fAccumulators[position];
	}

	public final void setAccumulators(IDataAccumulator value, int position)
	{
		fAccumulators[position] = value;
	}

	public final int getPort() 
	{
		return fPort;
	}

	public final String getHostName() 
	{
		return fHostName;
	}
	
	public final String getHostAddress(){
		return fHostAddress;
	}
	
	public final String getLocalAddress(){
		return fLocalAddress;
	}

	public final void setResourceName(String resourceName)
	{
		fResourceName = resourceName;
	}

	public final String getResourceName()
	{
		return fResourceName;
	}

	public final void setClientConnection(boolean value)
	{
		fIsClientConnection = value;
	}

	public final boolean isClientConnection()
	{
		return fIsClientConnection;
	}

	/**
	 * Replaces the pending byte count, unlike addToInputBandwidth, which adds to it; either way
	 * the next poll hands the value to the rate accumulator and resets it to zero.
	 */
	public final void setInputBandwidth(int value) {
		fInputStream.set(value);
		fInputStreamTouched = true;
	}
	
	public final void addToInputBandwidth(int value) {
		fInputStream.addAndGet(value);
		fInputStreamTouched = true;
	}
	
	public final void setOutputBandwidth(int value) {
		fOutputStream.set(value);
		fOutputStreamTouched = true;
	}
	
	public final void addToOutputBandwidth(int value) {
		fOutputStream.addAndGet(value);
		fOutputStreamTouched = true;
	}
	
	public final void addToCloseCounter() {
		fCloseCounter.incrementAndGet();
		fCloseCounterTouched = true;
	}
	
	public final void addToAcceptCounter() {
		fAcceptCounter.incrementAndGet();
		fAcceptCounterTouched = true;
	}
	
	public final void addToConnectCounter() {
		fConnectCounter.incrementAndGet();
		fConnectCounterTouched = true;
	}
	
	public final void addToConcurrentWriters() {
		fConcurrentWriters.incrementAndGet();
		fConcurrentWritersTouched = true;
	}
	
	/**
	 * The count is a live total, so a decrement with no matching addToConcurrentWriters leaves it
	 * one lower for every later poll.
	 */
	public final void removeFromConcurrentWriters() {
		fConcurrentWriters.decrementAndGet();
		fConcurrentWritersTouched = true;
	}

	/**
	 * Flags both concurrent counts for the next poll without changing them, so their current
	 * totals are published again; updateConcurrentCount relies on this.
	 */
	public final void touchConcurrentReadersandWriters()
	{
		fConcurrentReadersTouched = true;
		fConcurrentWritersTouched = true;
	}
	
	public final void addToConcurrentReaders() {
		fConcurrentReaders.incrementAndGet();
		fConcurrentReadersTouched = true;
	}
	
	public final void removeFromConcurrentReaders() {
		fConcurrentReaders.decrementAndGet();
		fConcurrentReadersTouched = true;
	}
	
	/**
	 * Throws AgentNotAvailableException when no agent is reachable; checkAccumulator turns that
	 * into a null result.
	 */
	protected final DataAccumulatorFactory getDataAccumulatorFactory() throws AgentNotAvailableException
	{
		return AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
	}

	/**
	 * Returns null unless touched is true and the slot holds an accumulator. A live accumulator
	 * comes back as is, while a removed one is replaced by one fetched from the factory under the
	 * slot's name, with the factory method picked by slot. The replacement goes only to the caller
	 * and the slot keeps the removed one, so a later poll fetches again. A missing agent gives
	 * null.
	 */
	public final IDataAccumulator checkAccumulator(int position, boolean touched) {
		IDataAccumulator acc = null;
		if (touched && (acc = fAccumulators[position]) != null && acc.isRemoved()) {
			try {
				switch (position) {
				case kConcurrentWriters:
				case kConcurrentReaders:
					acc = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(getFormattedMetrics(position));
				break;
				
				case kOutputStream:
				case kInputStream:
					acc = getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(getFormattedMetrics(position));
					break;

				case kCloseCounter:
				case kAcceptCounter:
				case kConnectCounter:
					acc = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(getFormattedMetrics(position));
					break;
				}
			}
			catch (AgentNotAvailableException ex) {
				acc = null;
			}
		}
		return acc;
	}
	
	/**
	 * Concurrent counts are set as current values and kept; bandwidth and event counters are added
	 * as batches and zeroed with getAndSet, so each byte or event is reported once. Example: 3
	 * connects since the last poll add a batch of 3 and leave the counter at 0.
	 */
	public final void pollConcurrentMetrics()
	{
		IDataAccumulator acc = null;
		if ((acc = checkAccumulator(kConcurrentWriters, fConcurrentWritersTouched)) != null) ((IIntegerFluctuatingCounterDataAccumulator)acc).IIntegerCounterDataAccumulator_setValue(fConcurrentWriters.get());
		if ((acc = checkAccumulator(kConcurrentReaders, fConcurrentReadersTouched)) != null) ((IIntegerFluctuatingCounterDataAccumulator)acc).IIntegerCounterDataAccumulator_setValue(fConcurrentReaders.get());
		if ((acc = checkAccumulator(kInputStream, fInputStreamTouched)) != null) ((IIntegerRateDataAccumulator)acc).IIntegerRateDataAccumulator_addBatchIncidents(fInputStream.getAndSet(0));
		if ((acc = checkAccumulator(kOutputStream, fOutputStreamTouched)) != null) ((IIntegerRateDataAccumulator)acc).IIntegerRateDataAccumulator_addBatchIncidents(fOutputStream.getAndSet(0));
		if ((acc = checkAccumulator(kCloseCounter, fCloseCounterTouched)) != null) ((ILongIntervalCounterDataAccumulator)acc).ILongIntervalCounterDataAccumulator_addBatchIncidents(fCloseCounter.getAndSet(0));
		if ((acc = checkAccumulator(kAcceptCounter, fAcceptCounterTouched)) != null) ((ILongIntervalCounterDataAccumulator)acc).ILongIntervalCounterDataAccumulator_addBatchIncidents(fAcceptCounter.getAndSet(0));
		if ((acc = checkAccumulator(kConnectCounter, fConnectCounterTouched)) != null) ((ILongIntervalCounterDataAccumulator)acc).ILongIntervalCounterDataAccumulator_addBatchIncidents(fConnectCounter.getAndSet(0));
		// Every flag is cleared, even where checkAccumulator gave null, so a counter whose slot
		// has no accumulator keeps its value and is reported only after it is touched again.
		fInputStreamTouched = false;
		fOutputStreamTouched = false;
		fConcurrentWritersTouched = false;
		fConcurrentReadersTouched = false;
		fCloseCounterTouched = false;
		fAcceptCounterTouched = false;
		fConnectCounterTouched = false;
	}

	
	/**
	 * isWrite and increaseConcurrentCount pass through to updateConcurrentCount, so a read adds or
	 * removes one concurrent reader on the shared cache. Any exception is caught and its stack
	 * trace printed, so the traced socket call goes on.
	 */
	public void loopMetricPoller(boolean isWrite, boolean increaseConcurrentCount) {
		try{
			String hostName = this.getHostName();
			int port = this.getPort();
			
			// Server connections are keyed by port alone in kServerAddressMetricCache; client
			// connections use the two-level map, host name and then port.
			if(!fIsClientConnection){
				updateMetricCache(SocketFormatterCache.kServerAddressMetricCache, isWrite, increaseConcurrentCount, port);
			}else{
				ConcurrentHighPerformanceLRUHashMap<Integer,SocketFormatMetricsCache> portMap = null;
				
				portMap = SocketFormatterCache.kAddressMetricCache.get(hostName);

				// The new per-host map gets a copy of this cache, which takes over its pending
				// counts. putIfAbsent returns the map another thread stored for the host first;
				// the copy is then put into that map as well.
				if(portMap == null){
					portMap = SocketFormatterCache.getCappedCache("AddressMetricCacheL2");
					SocketFormatMetricsCache cache = new SocketFormatMetricsCache(this);
					updateConcurrentCount(cache, isWrite, increaseConcurrentCount);
					portMap.put(port, cache);
					ConcurrentHighPerformanceLRUHashMap<Integer,SocketFormatMetricsCache> hostPortMap = SocketFormatterCache.kAddressMetricCache.putIfAbsent(hostName, portMap);
					if(hostPortMap!=null){
						hostPortMap.put(port, cache);
					}
				}else{
					updateMetricCache(portMap, isWrite, increaseConcurrentCount, port);
				}				
			}
		}catch (Exception protect) 
		{
			protect.printStackTrace();
		}
	}
	
	/**
	 * Looks up the shared cache by port, autoboxed to Integer. If found, adjusts its concurrent
	 * count and moves only positive bandwidth over: with 500 output bytes here and 200 there, the
	 * shared cache gets 700 and this one drops to 0, while a zero or negative count stays here. If
	 * not found, a copy of this cache is stored, taking over all its counts.
	 */
	private void updateMetricCache(Map metricCache, boolean isWrite, boolean increaseConcurrentCount, int port){
		SocketFormatMetricsCache existingCache = (SocketFormatMetricsCache)metricCache.get(port);
		if(existingCache != null){
			updateConcurrentCount(existingCache, isWrite, increaseConcurrentCount);
			if(fOutputStream.get()>0){
				existingCache.addToOutputBandwidth(fOutputStream.getAndSet(0));
			}
			if(fInputStream.get()>0){
				existingCache.addToInputBandwidth(fInputStream.getAndSet(0));
			}
			metricCache.put(port,existingCache);
		}else{
			SocketFormatMetricsCache cache = new SocketFormatMetricsCache(this);
			updateConcurrentCount(cache, isWrite, increaseConcurrentCount);
			metricCache.put(port, cache);			
		}
	}
	
	/**
	 * Both counts are always flagged for the next poll; only a read (isWrite false) changes the
	 * reader count, by one, and a write leaves both counts as they are.
	 */
	private void updateConcurrentCount(SocketFormatMetricsCache cache, boolean isWrite, boolean increaseConcurrentCount){
		cache.touchConcurrentReadersandWriters();
		if(!isWrite){
			if(increaseConcurrentCount){
				cache.addToConcurrentReaders();
			}else{
				cache.removeFromConcurrentReaders();
			}
		}		
	}
}
