/*
 * Pools reusable deep-stack objects for cross-process tracing and tracks the transaction GUIDs
 * exchanged with other processes. checkout takes a queued stack or creates one and claims it.
 * checkin files it under its GUID plus a per-GUID sequence number and queues it again, and
 * getForTransactionTrace claims every stack of a GUID in that order. A fixed-length upstream GUID
 * queue padded with a filler string, plus a downstream GUID cache, carry GUIDs across processes.
 * When claims keep failing, performCacheDiagnostics disables the feature and schedules a one-shot
 * worker that resets all state via init and re-enables it; setInstance must run before getInstance
 * returns anything.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class HighPerformanceTransactionCache {
	
	/**
	 * getUpstreamGuids recognizes filler entries by reference (==), so only this exact string
	 * instance counts as padding.
	 */
	public static String UPSTREAM_GUID_FILLER = "HighPerformanceTransactionCache.UPSTREAM_GUID_FILLER";
	private IAgent fAgent;
	
	/**
	 * Stacks available for checkout; cacheSize tracks its length separately because
	 * ConcurrentLinkedQueue.size() walks the whole queue.
	 */
	ConcurrentLinkedQueue<HighPerformanceIntelligenceStackElementVirtualStack> fHighPerformanceStacks;
	/**
	 * Keys are the GUID concatenated with a 1-based per-GUID index, e.g. GUID "abc" with index 2
	 * gives "abc2".
	 */
	ConcurrentHashMap<String, HighPerformanceIntelligenceStackElementVirtualStack> fGUIDToHighPerformanceStackMap;
	
	final AtomicInteger cacheSize = new AtomicInteger(0);
	/**
	 * checkin shares each counter with every stack filed under that GUID via setPerGuidCounterRef,
	 * so the counter's value is the highest index handed out.
	 */
	ConcurrentHashMap<String, AtomicInteger> fPerGuidCounter;
	ConcurrentLinkedQueue<String> fUpstreamTransactionGUIDs;
	
	final AtomicBoolean diagnosticThreadActive = new AtomicBoolean(false);
	/**
	 * Incremented once each time a diagnostics run is scheduled.
	 */
	long failureCount = 0;
	private Runnable fDiagnosticsWorker;
	private ScheduledExecutorService fDiagnosticsExecutor;
	private long fDiagnosticsWorkerWaitPeriod;
	private final static long kDefaultCacheDiagnosticsWaitPeriod = 60; // seconds
	
	/**
	 * Set by addUpstreamGUID and cleared by getUpstreamGuids when entries expire; the timestamp
	 * below holds the time of the last add.
	 */
	AtomicBoolean fUpstreamQueueDirty = new AtomicBoolean(false);
	AtomicLong    fUpstreamQueueTimestamp = new AtomicLong(0);
	
	private static DownStreamListenerService downStreamListener;

	/**
	 * Shared instance returned whenever there is nothing to send, so callers must not add to it.
	 */
	private static final List<String> kEmptyList = new ArrayList<String>(0);

	public interface IDeepStackProvider {
		public String getTransactionGuid();
		public HighPerformanceIntelligenceStackElementVirtualStack prepareDeepStackForHarvest();
	}
	
	// downstream one
	private QueueMapCache<String, AtomicInteger> downtreamGUIDCache;

	// Singleton Instance
	private static volatile HighPerformanceTransactionCache fInstance = null;
	
	public HighPerformanceTransactionCache(IAgent agent){
	
		fAgent = agent;
		
		fHighPerformanceStacks = new ConcurrentLinkedQueue<HighPerformanceIntelligenceStackElementVirtualStack>();
		fGUIDToHighPerformanceStackMap = new ConcurrentHashMap<String, HighPerformanceIntelligenceStackElementVirtualStack>();
		fUpstreamTransactionGUIDs = new ConcurrentLinkedQueue<String>();
		fPerGuidCounter = new ConcurrentHashMap<String, AtomicInteger>();
		
		// The observer only reports sustainability metrics: one per GUID added, and a hit or miss
		// per GUID removed.
		downtreamGUIDCache = new QueueMapCache<String, AtomicInteger>(new QueueMapCache.QueueObserver<String, AtomicInteger>() {
			
			@Override
			public void elementAdded(String guid, AtomicInteger stackCount) {
				SustainabilityMetricsHelper.reportDownstreamGuidCountSustainabilityMetrics(1);
			}
			
			@Override
			public void elementRemoved(String key, AtomicInteger value) {

				// A removal without a value is not counted as a hit or a miss.
				if (value == null) {
					return;
				}
				
				// We need to differentiate if the guid we were asking for was found
				// or not
				if (value.get() > 0) {
					// addToQueue creates each entry's counter at 0, so an entry still at 0 when
					// removed counts as a miss.
					SustainabilityMetricsHelper.reportNumberOfTraceHitsInCacheMetric(1);
				} else {
					SustainabilityMetricsHelper.reportNumberOfTracesMissedInCacheMetric(1);
				}
			}
		});

		downtreamGUIDCache.initializeQueue(UPSTREAM_GUID_FILLER,  AutotraceCrossprocessDownstreamGuidClamp.fValue);
		
		// Filling the queue using pre-existing strings
		for (int i = 0; i < AutoTracingClampHelper.fClampLimit; i++) {
			// Padding to the clamp limit lets addUpstreamGUID add then poll, evicting the oldest
			// entry while the length stays fixed.
			fUpstreamTransactionGUIDs.add(UPSTREAM_GUID_FILLER);
		}
		

		// prepare for cache diagnostics
		fDiagnosticsExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setDaemon(true);
				return thread;
			}
		});
		fDiagnosticsWorker = new TransactionCacheDiagnostics(fAgent);
		fDiagnosticsWorkerWaitPeriod = kDefaultCacheDiagnosticsWaitPeriod;
	}
	
	
	/**
	 * Puts every structure back to its just-constructed state; only the diagnostics worker calls
	 * it, while cross-process tracing is disabled.
	 */
	private void init(){
		
		fHighPerformanceStacks.clear();
		fGUIDToHighPerformanceStackMap.clear();
		fPerGuidCounter.clear();
		fUpstreamTransactionGUIDs.clear();
		cacheSize.set(0);
		fUpstreamQueueDirty.set(false);
		fUpstreamQueueTimestamp.set(0);
		downtreamGUIDCache.init();

		// After clearing, both GUID queues must be re-padded, or addUpstreamGUID's add-then-poll
		// would shrink the queue to nothing.
		downtreamGUIDCache.initializeQueue(UPSTREAM_GUID_FILLER, AutotraceCrossprocessDownstreamGuidClamp.fValue);
		
		// Filling the queue using pre-existing strings
		for (int i = 0; i < AutoTracingClampHelper.fClampLimit; i++) {
			fUpstreamTransactionGUIDs.add(UPSTREAM_GUID_FILLER);
		}
		
	}

	// Singleton getter
	public static HighPerformanceTransactionCache getInstance(){
		// Note: No locking or synchronization in this class

		return fInstance;
	}
	
	/**
	 * Publishes the singleton, builds the upstream GUID provider around it and registers the
	 * outgoing-data callback; the callback goes through fInstance, so inst must not be null.
	 */
	public static void setInstance(HighPerformanceTransactionCache inst) {
		fInstance = inst;
		CrossCorrelationUpstreamGuidsProvider.setInstance(new CrossCorrelationUpstreamGuidsProvider(inst));
		fInstance.addCrossProcessUpstreamCallback();
	}
	
	private void addCrossProcessUpstreamCallback()	{
		SharedCrossProcessData.addCrossProcessDataCallback(new SharedCrossProcessData.ICrossProcessDataCallBack()
		{
			@Override
			public void prepareOptionalParameters(SharedCrossProcessData data) {
				// Only data that is not cross-thread gets the upstream GUID list attached as the
				// "UpstreamGUIDCache" parameter.
				if (!data.isCrossThreadId()) {
					data.addParamOut(
					    "UpstreamGUIDCache",
					    CrossCorrelationUpstreamGuidsProvider.getInstance().getParam("UpstreamGUIDCache"));
				}
			}
		});
	}

	public HighPerformanceIntelligenceStackElementVirtualStack checkout(){
		
		return checkout(true);
	}
	
	/**
	 * Claims a stack from getNextFromQueue, detaches it from any GUID it was filed under and, if
	 * requested, clears its contents with reinit.
	 */
	public HighPerformanceIntelligenceStackElementVirtualStack checkout(boolean returnCleanOne){
		// Interrogating queue to get Stack
	    HighPerformanceIntelligenceStackElementVirtualStack stack = getNextFromQueue();
	    // A recycled stack may still be filed under its previous GUID; removing it stops
	    // getForTransactionTrace from handing out a stack now being reused.
	    boolean success = removeFromGuidCache(stack);

	    if (success && CrossProcessLogger.isDebugEnabled()) {
			CrossProcessLogger.logDebugMessage("Downstream agent checked out the deepstack with GUID: " + stack.getTransactionGUID()
							 + " from downstream deepstack cache at: " + System.currentTimeMillis());
		}

	    if (returnCleanOne)
	    	stack.reinit();

	    SustainabilityMetricsHelper.reportCheckoutSustainabilityMetrics(1);

		return stack;
	}

	/**
	 * Removes the stack's GUID+index key and the whole per-GUID counter, so the next checkin for
	 * that GUID restarts at index 1; returns false when the stack has no GUID.
	 */
	boolean removeFromGuidCache(HighPerformanceIntelligenceStackElementVirtualStack stack) {
		String guid = stack.getTransactionGUID();
	    if (guid != null) {
		    String key = guid+stack.getPerDeepStackGuidIndex();
		    fGUIDToHighPerformanceStackMap.remove(key);
		    fPerGuidCounter.remove(guid);
		    return true;
	    }
	    return false;
	}
	
	
	/**
	 * Releases the stack and makes it findable by GUID: the first checkin for "abc" is stored as
	 * "abc1", the second as "abc2", sharing one counter.
	 */
	public void checkin(String guid, HighPerformanceIntelligenceStackElementVirtualStack stack){

		stack.setInUse(false);

	    AtomicInteger index = new AtomicInteger(0);
	    // putIfAbsent makes concurrent checkins for the same GUID share one counter, so their
	    // indexes are distinct.
	    AtomicInteger existingIndex = fPerGuidCounter.putIfAbsent(guid, index);
		if (existingIndex != null) // counter for this GUID is already in the map
			index = existingIndex;
		int i = index.incrementAndGet();
		stack.setPerDeepStackGuidIndex(i);
		stack.setPerGuidCounterRef(index);
		String key = guid+i;
		

		if (CrossProcessLogger.isDebugEnabled()) {
			CrossProcessLogger.logDebugMessage("Downstream agent added the GUID+counter " + key + " to downstream deepstack cache at: " + System.currentTimeMillis());
		}
		
		// The stack goes into both the GUID map and the reuse queue, so a later checkout can take
		// it and unfile it.
		fGUIDToHighPerformanceStackMap.put(key, stack);

		// Add stack back to queue
		fHighPerformanceStacks.add(stack);

		// Kept in step with the queue add above; getNextFromQueue reads this counter instead of
		// the queue size.
		cacheSize.incrementAndGet();
		
		SustainabilityMetricsHelper.reportCachedTransactionCountSustainabilityMetrics(1);
	}

	/**
	 * Adds the given GUID to the downstream guid cache
	 * 
	 * @param guid
	 */
	public void addToQueue(String guid){
		
		// Null GUIDs are ignored; each accepted GUID gets a fresh counter starting at 0.
		if (guid == null)
			return;

		boolean success = downtreamGUIDCache.addToQueue(guid, new AtomicInteger(0));

		if (success && CrossProcessLogger.isDebugEnabled()) {
			CrossProcessLogger.logDebugMessage("Downstream agent added the GUID " + guid + " to downstream guid cache");
		}

	}


	/**
	 * Add all guids in a list into cache maintaining the order 
	 * 
	 * @param listOfGuids
	 */
	public void addToQueue(List<String> listOfGuids){
		
		// validating input
		if (listOfGuids == null)
			return;
		// Each GUID goes through the single-GUID addToQueue in list order; a null list is ignored.
		for (String guid : listOfGuids)	{
			addToQueue(guid);
		}
	}
	
	
	public QueueMapCache<String, AtomicInteger> getDownStreamGUIDCache(){
		return downtreamGUIDCache;
	}

	/**
	 * Finds the GUID's counter through the stack at index 1, then claims stacks 1..n; with counter
	 * 3 it reads keys guid1, guid2 and guid3. Returns null if index 1 is absent or any stack is
	 * missing or already claimed; callers release claimed stacks with resetStackUse.
	 */
	public HighPerformanceIntelligenceStackElementVirtualStack[] getForTransactionTrace(String guid) {
		int indexOfDeepStack = 1;
		
		
		String key = guid+indexOfDeepStack;
		HighPerformanceIntelligenceStackElementVirtualStack stack = fGUIDToHighPerformanceStackMap.get(key);
		if (stack != null) {
		    AtomicInteger counterRef = stack.getPerGuidCounterRef();
			if (counterRef != null) {
				int stackCount = counterRef.get();
				// The count is read once, so stacks checked in for this GUID after this point are
				// left out.
				HighPerformanceIntelligenceStackElementVirtualStack[] result = new HighPerformanceIntelligenceStackElementVirtualStack[stackCount];
				for (int i=0; i<stackCount; ++i) {
					key = guid+(i+1); // stack indexing starts from 1
					stack = fGUIDToHighPerformanceStackMap.get(key);
					if (stack != null && stack.trySetInUse(true)) {
						result[i] = stack;
					} else {
						// On a failed claim every stack claimed so far is released, so a null
						// result leaves nothing marked in use.
						for(int j=0; j<i; ++j) {
							result[j].trySetInUse(false);
						}
						return null;
					}
				}
				return result;
			}
		}
		return null;
	}
	
	public boolean GUIDToHighPerformanceStackMapContainsGUID(String guid) {
		// Only index 1 is checked; a GUID with stacks always has a first index because numbering
		// starts at 1.
		if (fGUIDToHighPerformanceStackMap.containsKey(guid + 1))
			return true;
		return false;
	}

	
	/**
	 * Releases a claim taken by getForTransactionTrace; a null stack is ignored.
	 */
	public void resetStackUse(String guid, HighPerformanceIntelligenceStackElementVirtualStack stack){
		if (stack != null) {
			stack.trySetInUse(false);
		}
	}
	
	/**
	 * Polls the queue until a stack can be claimed, creating a new one while the cache is below
	 * its limit or once as many polls as the starting size (j) are spent. Threshold example: j =
	 * 200 and use percent 50 give 100, so diagnostics start after more than 100 polls.
	 */
	private HighPerformanceIntelligenceStackElementVirtualStack getNextFromQueue(){

		HighPerformanceIntelligenceStackElementVirtualStack stack = null;

		boolean bSuccess = false;
		int i = 0;
		int j = cacheSize.get();
		int cacheLimit = AutotraceCrossprocessCacheStacksLimit.fValue;
		int cacheUseThreadhold = (j * CrossProcessAutoTracingConfiguration.getCrossProcessCacheUsePercent()) / 100;

		if(CrossProcessLogger.isDebugEnabled())
			CrossProcessLogger.logDebugMessage("HighPerformanceTransactionCache::getNextFromQueue() begins with fHighPerformanceStacks.size()=" + j);

		while (bSuccess == false){

			// Add stack back to queue
			if (stack != null) {
				// A stack polled but already in use is queued again before the next try, so it
				// stays in the pool.
				fHighPerformanceStacks.add(stack);
				cacheSize.incrementAndGet();
			}

			// Below the limit a new stack is created instead of reusing one, so the pool grows to
			// the limit; i == j means every stack counted at entry was tried.
			if (cacheSize.get() < cacheLimit || i == j) {
				if(CrossProcessLogger.isDebugEnabled())
					CrossProcessLogger.logDebugMessage("HighPerformanceTransactionCache::getNextFromQueue() creates a new stack when i=" + i + " j=" + j + " AutotraceCrossprocessCacheElementsLimit=" + AutotraceCrossprocessCacheStacksLimit.fValue);

				stack = new HighPerformanceIntelligenceStackElementVirtualStack();
				bSuccess = stack.trySetInUse(true);
				if (i == j) {
					if(CrossProcessLogger.isDebugEnabled())
						CrossProcessLogger.logDebugMessage("Cache is fully in use!");
					performCacheDiagnostics();
				}
				// Skips the poll; if the new stack was claimed the loop ends.
				continue;
			}
			
			if (i > cacheUseThreadhold) {
				if(CrossProcessLogger.isDebugEnabled())
					CrossProcessLogger.logDebugMessage("Cache 50% percent or more in use for traces! ");
				performCacheDiagnostics();
			}

			// poll can return null when other threads emptied the queue; the attempt still counts
			// in i.
			stack = fHighPerformanceStacks.poll();
			if (stack != null) {
				bSuccess = stack.trySetInUse(true);
				// The counter drops only when a stack actually left the queue.
				cacheSize.decrementAndGet();
			}		  
			i++;
		}
		
		// Reports how many polls this checkout needed.
		SustainabilityMetricsHelper.reportCacheQueuePolls(i);

		if(CrossProcessLogger.isDebugEnabled())
			CrossProcessLogger.logDebugMessage("HighPerformanceTransactionCache::getNextFromQueue() ends with (stack!=null)?" + (stack != null));

		return stack;
	}

	private void performCacheDiagnostics() {
		if(CrossProcessLogger.isDebugEnabled())
			CrossProcessLogger.logDebugMessage("Cache size from counter: " + cacheSize.get() + ", actual: " + fHighPerformanceStacks.size());
		// compareAndSet lets only one diagnostics run be pending; the worker clears the flag in
		// its finally block, after which a new shortage can schedule another.
		if (diagnosticThreadActive.compareAndSet(false, true)) {
			CrossProcessAutoTracingConfiguration.setCrossProcessAutoTracingEnabled(false);
			failureCount++;
			// Runs once, 60 seconds later by default, while auto-tracing stays disabled.
			fDiagnosticsExecutor.schedule(fDiagnosticsWorker, fDiagnosticsWorkerWaitPeriod, TimeUnit.SECONDS);
			fAgent.IAgent_getModuleFeedback().debug("Cross Process Deep TT Disabled due very high concurrency. Diagnostics in progress. Feature will be enabled automatically once diagnostics are complete");
		}
	}


	/**
	 *  Adds the new guid to the upstream queue
	 * @param txGuid
	 */
	public void addUpstreamGUID(String txGuid){
		
		// Duplicates are dropped; contains scans the whole queue.
		if (fUpstreamTransactionGUIDs.contains(txGuid)) {
			CrossProcessLogger.logDebugMessage("Upstream agent already has GUID " + txGuid +" in upstream cache");
			return;
		}
		
		if(CrossProcessLogger.isDebugEnabled())
			CrossProcessLogger.logDebugMessage("Upstream agent added the GUID " + txGuid + " to upstream cache");

		fUpstreamTransactionGUIDs.add(txGuid);
		// Removing the head drops the oldest entry, often a filler, so the queue length stays
		// fixed.
		fUpstreamTransactionGUIDs.poll();
		
		fUpstreamQueueDirty.set(true);
		fUpstreamQueueTimestamp.set(System.currentTimeMillis());
		
		SustainabilityMetricsHelper.reportUpstreamGuidCountSustainabilityMetrics(1);
		
	}

	public boolean isDirty(){
		return fUpstreamQueueDirty.get();
	}

	/**
	 *  return list of upstream guids
	 */
	public List<String> getUpstreamGuids(){		
		
		// Nothing changed since the last expiry, so nothing is sent.
		if (!isDirty()) 
			return kEmptyList;
		
		// Entries timed out or feature disabled: refill the queue and clear the dirty flag
		if (System.currentTimeMillis() - fUpstreamQueueTimestamp.get() > AutotraceCrossprocessUpstreamTimeout.fValue ||
			 !CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled()) {
			// Each add/poll pair replaces the oldest entry with filler, so a queue of clamp-limit
			// length ends up all filler.
			for (int i = 0; i < AutoTracingClampHelper.fClampLimit; i++) {
				fUpstreamTransactionGUIDs.add(UPSTREAM_GUID_FILLER);
				fUpstreamTransactionGUIDs.poll();
			}
			fUpstreamQueueDirty.set(false);
			return kEmptyList;
		}

		ArrayList<String> list =  new ArrayList<String>();
		// Entries are read newest first; example: queue [filler, a, b] yields [b, a].
		String[] guids = fUpstreamTransactionGUIDs.toArray(new String[0]);
		StringBuilder strBuff = new StringBuilder();

		if (CrossProcessLogger.isDebugEnabled() && guids.length > AutoTracingClampHelper.fClampLimit) {
			CrossProcessLogger.logDebugMessage("Upstream agent GUID list exceeds clamp size :" + guids.length);
		}

		int count = 0;
		// The GUIDs are in temporal order: first added ones come first and needs to be reversed
		for (int i = guids.length-1; i >= 0; i--) {
			// Reference comparison; a GUID string equal to the filler text but a different
			// instance would be sent.
			if (guids[i] == UPSTREAM_GUID_FILLER)
				continue;
			if (CrossProcessLogger.isDebugEnabled()) {
				strBuff.append(guids[i]).append(" ");
			}
			
			// count rises before the check, so at most fClampLimit GUIDs are returned, though the
			// debug text may list one extra.
			if (++count > AutoTracingClampHelper.fClampLimit) {
				break;
			}
			list.add(guids[i]);
		}

		if (CrossProcessLogger.isDebugEnabled()) {
			CrossProcessLogger.logDebugMessage("Upstream agent sending GUID list " + strBuff.toString() + " to downstream cache");
		}

		return list;
	}

	
	/**
	 * Empties the stack pool and GUID map only; upstream and downstream GUID queues and the
	 * diagnostics flag are left as they are.
	 */
	public void clearAll()	{
		fHighPerformanceStacks.clear();
		fGUIDToHighPerformanceStackMap.clear();
		cacheSize.set(0);
		fPerGuidCounter.clear();
	}

	
	/**
	 * Diagnostics worker: leaves tracing disabled if queued stacks hold unfinished transactions;
	 * otherwise aborts harvest, resets the cache and re-enables tracing.
	 */
	public class TransactionCacheDiagnostics implements Runnable {

		IAgent fAgent;
		Module fModule;

		public TransactionCacheDiagnostics(IAgent agent) {
			fAgent = agent;
			fModule = fAgent.IAgent_getModule();
		}

		public void run() {
			try {
				fAgent.IAgent_getModuleFeedback().debug("Cache Diagnostics - started");
				
				if (getIncompleteTxnsCount() > 0) {
					fAgent.IAgent_getModuleFeedback().debug("Transaction cache has deep stacks still incomplete in the cache");
					// Returning here leaves the feature disabled; finally still clears the flag so
					// a later shortage can retry.
					return;
				}

				if (downStreamListener == null) {
					// The listener is fetched lazily the first time one is needed.
					setDownStreamListenerWorker(DownStreamListenerExecutor.getDownStreamListenerWorker());
				}
				
				downStreamListener.abortHarvest();
				
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
					int countInUse = getStacksInUseCount();
					fAgent.IAgent_getModuleFeedback().debug("Cached Transactions 'in-use' count:"+countInUse);
				}
				
				init();
				
				CrossProcessAutoTracingConfiguration.setCrossProcessAutoTracingEnabled(true);
				fAgent.IAgent_getModuleFeedback().debug("Deep CPTT Cache enabled after diagnostics succeeded");
			} catch (Exception e) {
				// Any exception leaves cross-process auto-tracing disabled.
				fAgent.IAgent_getModuleFeedback().debug("Cache Diagnostics Failed! Deep CPTT disabled", e);
			} finally {
				diagnosticThreadActive.set(false);
			}
		}
	}

	/**
	 * Counts queued stacks whose first element started a transaction with a start time later than
	 * its end time, i.e. not yet ended; checked-out stacks are not examined.
	 */
	private int getIncompleteTxnsCount() {
		int useCount = 0;
		for (HighPerformanceIntelligenceStackElementVirtualStack stack : fHighPerformanceStacks) {
			HighPerformanceIntelligenceStackElement elem = stack.getElementAt(0);
			if (elem.startedTransaction() && elem.getStartTime() > elem.getEndTime())
				useCount++;
		}
		return useCount;
	}

	public boolean isInDiagonsticsMode() {
		return diagnosticThreadActive.get();
	}

	/**
	 * Only stacks sitting in the queue are counted, not checked-out ones.
	 */
	public int getStacksInUseCount() {
		int useCount = 0;
		for (HighPerformanceIntelligenceStackElementVirtualStack stack : fHighPerformanceStacks) {
			if (stack.isInUse())
				useCount++;
		}
		return useCount;
	}
	

	/**
	 * Static, so the listener is shared by every instance.
	 */
	public static void setDownStreamListenerWorker(DownStreamListenerService worker) {
		downStreamListener = worker;
	}
	
	public int getCurrentCacheSize() {
		return cacheSize.get();
	}
	
	/**
	 * Returns the live queue; changes made through it bypass the cacheSize counter.
	 */
	public ConcurrentLinkedQueue<HighPerformanceIntelligenceStackElementVirtualStack> getDeepStacksQueue() {
		return fHighPerformanceStacks;
	}

	// Transient deep stack providers can supply a deep stack for a transaction trace
	// when the cached deep stack is missing. Providers with no GUID or no deep stack are dropped.
	
	private final ConcurrentMap<IDeepStackProvider, Boolean> transientProviders = 
			new ConcurrentHashMap<HighPerformanceTransactionCache.IDeepStackProvider, Boolean>();

	/**
	 * The map serves as a concurrent set; registering the same provider twice keeps one entry.
	 */
	public void registerTransientProvider(IDeepStackProvider provider) {
		transientProviders.put(provider, Boolean.TRUE);
	}
	
	public void deregisterTransientProvider(IDeepStackProvider provider) {
		transientProviders.remove(provider);
	}
	
	/**
	 * Collects deep stacks from providers whose GUID equals guid, or returns null when none match;
	 * guid must not be null. Providers reporting no GUID or no deep stack are removed during the
	 * scan.
	 */
	public Iterable<HighPerformanceIntelligenceStackElementVirtualStack> getTransientForTransactionTrace(String guid) {
		List<HighPerformanceIntelligenceStackElementVirtualStack> deepStacks = null;
		for (Iterator<IDeepStackProvider> iterator = transientProviders.keySet().iterator(); iterator.hasNext(); ) {
			IDeepStackProvider provider = iterator.next();
			String guidOfProvider = provider.getTransactionGuid();
			if (guidOfProvider == null) {
				iterator.remove();
			}
			else if (guid.equals(guidOfProvider)) {
				HighPerformanceIntelligenceStackElementVirtualStack deepStack = provider.prepareDeepStackForHarvest();
				if (deepStack == null) {
					iterator.remove();
					continue;
				}
				if (deepStacks == null)
					deepStacks = new ArrayList<HighPerformanceIntelligenceStackElementVirtualStack>();
				deepStacks.add(deepStack);
			}
		}
		return deepStacks;
	}
}
