/*
 * Tracks asynchronous component invocations on a virtual stack kept apart from the thread's call
 * stack. push looks up or builds the metrics for a component in a capped map keyed by name. It
 * then registers an instance under the invocation id. pop removes that instance, updates end
 * metrics, checks an elapsed-time threshold and builds a trace node; whether that node is sent is
 * decided by auto-tracing, then sampling, then legacy filters, and undecided nodes wait in a
 * downstream cache until a sampling callback answers yes. A stall check walks the live instances
 * to report stalls and drop aborted ones, while error and parameter decorations reach an instance
 * through frontend or backend info kept in the thread's transaction cache. One stack is created
 * lazily by getInstance, and static flags set by configuration properties control fragment
 * suppression, caching and naming.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.filter.sampling.SamplingInput;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingClampHelper;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingController;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.agent.trace.intelligent.DiscoveryTracingEnabledProperty;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceTransactionCache;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.adt.ConcurrentHighPerformanceLRUHashMap;
import com.dorratra.util.adt.ConcurrentMapFactory;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.adt.ObjectInternLRUCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps track of client and server side components wrapping asynchronous
 * invocations, creating a separate stack and directing data to
 * metrics, and traces.
 */
public class AsyncVirtualStack {
	
	/**
	 * Channel taken from the agent; used for debug output under this class's module and under the
	 * sampling module.
	 */
	protected IModuleFeedbackChannel feedback;
	protected static Module module = new Module("AsyncVirtualStack");
	
	
	/**
	 * Keys in the current transaction cache under which the frontend and backend invocation info
	 * are stored and read by the get, put and clear helpers below.
	 */
	static final String ASYN_THREAD_CORRELATION_FRONTEND_INFO = "asyn.thread.correlation.frontend.info";
	static final String ASYN_THREAD_CORRELATION_BACKEND_INFO = "asyn.thread.correlation.backend.info";
	
	/**
	 * Written into the "Error Message" trace parameter: the stalled text when an instance has
	 * stallReported, the aborted text when stallCheck aborts it.
	 */
	static final String STALLED_TRANSACTION = "Stalled Transaction";
	static final String ABORTED_TRANSACTION = "Transaction aborted due to timeout.";
	
	/**
	 * Sentinel written into a cache slot to clear it; the getters map it back to null so callers
	 * never receive this object.
	 */
	private static final Object nullObject = new Object();
	
    /**
     * Type strings matched without regard to case by the parameter decoration methods to pick the
     * frontend or backend info; any other type finds no info.
     */
    public static final String FRONTEND_COMPONENT = "Frontend component";
    public static final String BACKEND_COMPONENT = "Backend component";
    /**
     * Aging period for discovery traces: 60 * 60 * 1000 = 3,600,000 ms, one hour. push re-marks a
     * component only when its last discovery stamp is older than this.
     */
    public static volatile long disoveryTraceAgingPeriod = 60 * 60 * 1000;
	
	/**
	 * Holds metrics configured for an asynchronous component.
	 */
	public static class AsyncComponentMetrics {
		AsyncMetricHolder btMetrics[];
		AsyncMetricHolder blameMetrics[];
	}
	
	/**
	 * Pairs a metric array with its repository. registerMetrics replaces sds with the repository
	 * returned by the global gatherer, so equal arrays end up sharing one entry.
	 */
	public static class AsyncMetricHolder {
		public IRepository sds;
		public AgentMetric metric[];
		
		public AsyncMetricHolder(IRepository sds, AgentMetric metric[]) {
			this.sds = sds;
			this.metric = metric;
		}
	}

	/**
	 * The one shared stack. The static helpers below do nothing while it is still null.
	 */
	private static AtomicReference<AsyncVirtualStack> instance = new AtomicReference<AsyncVirtualStack>(null);

	/**
	 * Returns unique instance of the processor
	 * @param agent
	 * @return
	 */
	public static AsyncVirtualStack getInstance(IAgent agent) {
		// Two threads can both build a stack here. Only the thread whose compareAndSet wins
		// defines the configuration properties and attaches the downstream cache, and both threads
		// return the stored winner.
		AsyncVirtualStack processor = instance.get();
		if ( processor == null ) {
			AsyncVirtualStack stack = new AsyncVirtualStack(agent);
			if ( instance.compareAndSet(null, stack) ) {
				ConfigurationManager cm = agent.IAgent_getConfigurationManager();
				if ( cm != null ) {
					defineConfigurationProperties(cm, agent.IAgent_getModule(),  agent.IAgent_getModuleFeedback(), 
							agent.IAgent_getStringLocalizer());
				}
				// The downstream cache is given the stack itself, so it can only be wired once the
				// stack exists.
				stack.downstreamCache = AsyncComponentDownStreamCache.getInstance(agent, stack);
			}
			processor = instance.get();
		}
		return processor;
	}
	
	
	/**
	 * Read by the suppress-trace filter that the constructor registers, and returned by
	 * doSupressTrivialFragments; configuration can change it at run time.
	 */
	private static volatile boolean bSupressEmptyFragmentTracing = true;
	private static final String kAsyncTransactionTraceSupressEmptyFragments = "introscope.agent.async.transactiontrace.supress.empty";
	
	/**
	 * Returned by doCacheDownstreamFragments; updated through its configuration property.
	 */
	private static volatile boolean bCacheDownstreamFragments = true;
	private static final String kAsyncTransactionTraceCacheFragments  = "introscope.agent.async.transactiontrace.cache.fragments";
	
	// true when fragements are decorated by subcomponent (frontend)
	private static volatile boolean fragmentsByFrontends = false;
	private static final String kFragmentsByFrontendPropertyKey = "introscope.agent.async.fragments.by.frontend";
	// true when fragements are reported as subcomponent, false means they are reported as root
	private static volatile boolean fragmentsAsFrontends = false;
	private static final String kFragmentsAsFrontendPropertyKey = "introscope.agent.async.fragments.as.frontend";
	/**
	 * Only read here through reportFragmentsAfterFrontend.
	 */
	private static volatile boolean fragmentsAfterFrontends = false;
	private static final String kFragmentsAfterFrontnedPropertyKey = "introscope.agent.async.fragments.after.frontend";
	

	public static boolean doSupressTrivialFragments() {
		return bSupressEmptyFragmentTracing;
	}
	
	public static boolean doCacheDownstreamFragments() {
		return bCacheDownstreamFragments;
	}
	
	private final IAgent agent;
    private ConcurrentMapFactory factory =null;
    private static final String kAsyncComponentMapName = "AsyncComponentMap";
    private static final String kAsyncComponentInstanceMapName = "AsyncComponentInstanceMap";
    
    /**
     * Map providing  access to asynchronous mapping by name
     */
    private final ConcurrentHighPerformanceLRUHashMap<String, AsyncComponent> asyncComponents;
    
    /**
     * Map providing  access to asynchronous mapping by invocation id
     */
    private final ConcurrentHighPerformanceLRUHashMap<Long, AsyncComponentInstance> asyncComponentInstances;
    
    private AsyncComponentDownStreamCache downstreamCache;

    public boolean sampled;

	/**
	 * Builds the two capped concurrent maps through the agent's map factory with identical policy
	 * arguments, registering both with the common heartbeat. It then adds a filter that can
	 * suppress trivial async fragment traces.
	 */
	private AsyncVirtualStack(IAgent agent) {
		this.feedback = agent.IAgent_getModuleFeedback();
		factory = (ConcurrentMapFactory) agent.IAgent_getConcurrentMapFactory();
		ConcurrentMapFactory.ConcurrentMapPolicy p = 
			new ConcurrentMapFactory.ConcurrentMapPolicy(kAsyncComponentMapName,ConcurrentMapFactory.ConcurrentMapType.Capped, 
					true, ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal,16, 1000, 0, 0.75f, 1000, 0);
		IntervalHeartbeat beat = agent.IAgent_getCommonHeartbeat();
		factory.addMapPolicy(kAsyncComponentMapName, p, feedback, beat);
		asyncComponents =(ConcurrentHighPerformanceLRUHashMap) factory.getConcurrentCappedHashMap(kAsyncComponentMapName);
		p = new ConcurrentMapFactory.ConcurrentMapPolicy(kAsyncComponentInstanceMapName,ConcurrentMapFactory.ConcurrentMapType.Capped, 
				true, ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal,16, 1000, 0, 0.75f, 1000, 0);
		factory.addMapPolicy(kAsyncComponentInstanceMapName, p, feedback, beat);
		asyncComponentInstances = (ConcurrentHighPerformanceLRUHashMap) factory.getConcurrentCappedHashMap(kAsyncComponentInstanceMapName);

		this.agent = agent;
		
		// Suppresses a trace only when suppression is switched on and the collect status marks the
		// trace as a trivial async fragment; in every other case it returns false.
		FilterController.addSupressTraceFilter(new FilterController.ISupressTraceFilter() {
			public boolean isTraceSupressed(List<ITransactionInstance> trace, TransactionCollectStatus tcs) {
				if (!bSupressEmptyFragmentTracing ) {
					return false;
				}
				if ( tcs.isTrivialAsynchFragment ) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Discovery key taken from the resource of a trace root; the overload below uses the
	 * invocation's component name instead.
	 */
	protected String calculateDiscoveryKey(TransactionComponentData root) {
		return root.getResource();
	}
	
	protected String calculateDiscoveryKey(AsyncComponentInstance instance) {
		return instance.info.componentName;
	}
	
	/**
	 * Creates new component instance, registers its metrics if needed and tracks it until it is popped
	 * @param info
	 * @param data
	 * @return the passed invocation info
	 */
	public AsyncTransactionContext.AsyncComponentInvocation push(AsyncTransactionContext.AsyncComponentInvocation info, InvocationData data, IAsyncMetricProvider metricProvider) {
		// The start time is stored before it is read for the instance. The invocation id from the
		// data becomes the key that pop, peek and the decorations later use to find the instance.
		data.storeWallClockStartTime();
		info.invocationId = data.getInvocationId();
        String bizTrxMetricName = null;
        // Builds the map key. Component "Backends|X" with business transaction "BT" gives key
        // "Backends|X|BT", and bizTrxMetricName is that same string. Without a business
        // transaction the key is just "Backends|X" and bizTrxMetricName stays null.
        StringBuilder sb = new StringBuilder(info.componentName); 
        if ( info.bizTrxName != null ) {
        	sb.append("|");
        	sb.append(info.bizTrxName);
			bizTrxMetricName =  sb.toString();
        }

		String componentKey = sb.toString();
		
		// Get, build, then putIfAbsent. Two racing threads may each build and register metrics,
		// but both continue with the component that was stored first.
		AsyncComponent component = asyncComponents.get(componentKey);
		if ( component == null ) {
			component = new AsyncComponent();
			component.metrics = metricProvider.constructAsyncComponentMetrics(info.componentName, bizTrxMetricName);
			if(component.metrics.blameMetrics != null) {
				registerMetrics(info.componentName, component.metrics.blameMetrics);
			}
			if(component.metrics.btMetrics != null) {
				registerMetrics(bizTrxMetricName, component.metrics.btMetrics);
			}
			AsyncComponent already_exists = asyncComponents.putIfAbsent(componentKey, component);
			if (already_exists != null) {
				// some other thread poluted cache quicker
				component = already_exists;
			}
		}
		
		// Retries when blame metrics are missing, or when a business name exists but its metrics
		// are missing, and only while the metric pool is not clamped. The rebuilt metrics replace
		// those shared by every instance of the component.
		if ((component.metrics.blameMetrics == null || 
			 bizTrxMetricName != null && component.metrics.btMetrics == null) &&
				!(AgentMetric.getAgentMetricPool().isClamped())) {
				// if metrics were not assigned because of non-zero clamp value
			// try to do it again now that agent has more breath
			component.metrics = metricProvider.constructAsyncComponentMetrics(info.componentName, bizTrxMetricName);
			if(component.metrics.blameMetrics != null) {
				registerMetrics(info.componentName, component.metrics.blameMetrics);
			}
			if(component.metrics.btMetrics != null) {
				registerMetrics(bizTrxMetricName, component.metrics.btMetrics);
			}
		}
		
		// Each push creates a fresh instance that carries the provider, so stall, abort and error
		// updates later use the same provider. putIfAbsent keeps any instance already stored under
		// the same invocation id.
		AsyncComponentInstance instance = new AsyncComponentInstance();
		instance.startTime = data.getWallClockStartTime();
		instance.component = component;
		instance.info = info;
		instance.metricProvider = metricProvider;
		metricProvider.updateAsyncComponentMetricsAtStart(component.metrics, instance.startTime);
		asyncComponentInstances.putIfAbsent(info.invocationId, instance);
		
		// A component is marked on its first push (stamp 0) or once its stamp has aged. For
		// example, stamp 1,000 with the one-hour period is marked again only when now > 3,601,000.
		// The frontend is marked too unless it is already marked for auto trace.
		if (DiscoveryTracingEnabledProperty.discoveryTracingEnabled) {
			long lastSent = component.discoveryStamp;
			long now = System.currentTimeMillis();
			if (lastSent == 0 || lastSent + disoveryTraceAgingPeriod < now ) {
				markForDiscoveryTrace(info, info.componentName);
				component.discoveryStamp = now;
				if ( info.frontendInfo != null && !info.frontendInfo.markedForAutoTrace)
					markForDiscoveryTrace(info.frontendInfo, info.componentName);
				AutoTracingController.markForPriorityAutoTracing(data, "New transaction path discovered", info.componentName);
				data.setMarkedForDiscoveryTrace(true);
			}
		}
		
		return info;
	}
	
	/**
	 * Notify async virtual stack that async component was just sampled or not sampled
	 * @param info
	 * @param sampled
	 */
	public void markSampled(AsyncTransactionContext.AsyncComponentInvocation info, ISamplingResult sampled) {
		// Stores the sampling result on the invocation; processTransactionTrace reads it later and
		// treats null as NO.
		info.sampled = sampled;
		if (feedback.isDebugEnabled(ISamplingResult.kSamplingModule)) {
			feedback.debug(ISamplingResult.kSamplingModule, "Set sampled=" + sampled + " to AsyncComponentInvocation");
		}
		
	}
	
	/**
	 * Pops the item and reports the result to the channel
	 * 
	 * @param info - info about pushed item
	 * @param data - used to get the finish time of the invocation
	 * @param metricUpdater updates the async component metrics at the end of the invocation
	 */
	public void pop(AsyncTransactionContext.AsyncComponentInvocation info, InvocationData data, IAsyncMetricUpdater metricUpdater) {
		// The instance is removed first so that stall checks and decorations no longer see it.
		// When it is missing, for example because stallCheck already aborted it, nothing is
		// reported.
		AsyncComponentInstance instance = asyncComponentInstances.remove(info.invocationId);
		if (instance == null) return;
		// Once this invocation finishes, the frontend's alive flag is cleared so that no new
		// children attach to it.
		if (info.isFrontendAlive != null)
			info.isFrontendAlive.set(false); // responsible frontend finished job and cannot new children
		AsyncComponent component = instance.component;
		if ( component != null ) {
			long finishTime = data.getWallClockFinishTime();
			instance.finishTime = finishTime;
			metricUpdater.updateAsyncComponentMetricsAtEnd(component.metrics, instance.startTime, finishTime, instance.stallReported);
			// The threshold is above zero only after setElapsedTimeAutoTraceThreshold matched a
			// blame metric. Example: threshold 500, start 1,000, finish 1,700 gives elapsed 700 >
			// 500, so the invocation is marked for non-priority auto tracing.
			long threshold = component.elapsedTimeAutoTraceThreshold;
			if (threshold > 0) {
				// we assign elapsedTimeAutoTraceThreshold only for components that have blame metrics 
				long elapsedTime = finishTime - instance.startTime;
				if (elapsedTime > threshold) {
					markForAutoTracing(info, 
							String.format("Response time of Component '%s' exceeded baseline threshold %d ms", 
												  info.componentName, threshold), info.componentName, false);
				}
			}
			// Built after the threshold check so that processTransactionTrace sees any auto-trace
			// mark set just above.
			createComponentTrace(instance, info);
		}
	}
	
	/**
	 * Looks the instance up without removing it; returns null once pop or an abort has removed it.
	 */
	public AsyncComponentInstance peek(AsyncTransactionContext.AsyncComponentInvocation info) {
		return asyncComponentInstances.get(info.invocationId);
	}
	
	/*
	 * Registers the metrics in the global gatherer and groups them under the component name.
	 */
	private void registerMetrics(String componentName, AsyncMetricHolder[] metrics) {
		// Each holder's repository is replaced by the one the global gatherer keeps for that
		// metric array. The first metric of each array joins the group named componentName, so
		// every array must hold at least one metric.
		List<AgentMetric> metricsForGrouping = new ArrayList<AgentMetric>(5);
		int i;
		for (i = 0; i < metrics.length; i++) {
			metrics[i].sds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metrics[i].metric), metrics[i].sds );
			metricsForGrouping.add(metrics[i].metric[0]);
		}

		agent.IAgent_getMetricRecordingAdministrator().addMetricGroup(componentName, metricsForGrouping);
	}
	
	
	/**
	 * Copies the current cross-process correlation data, adds the invocation's transaction id as
	 * the outgoing "TxnTraceId" parameter, and wraps the copy in a new CorrelationId.
	 */
	public CorrelationId createCorrelationIdForComponent(AsyncTransactionContext.AsyncComponentInvocation info) {
		SharedCrossProcessData current = CrossProcessCorrelationAdmin
				.getCrossProcessCorrelationCache();
		String correlationGuid = current.getCorrelationID();
		if (correlationGuid == null ) {
			new CorrelationId();
		}
		
		SharedCrossProcessData cache = SharedCrossProcessData.createNewInstance (current); 

		cache.addParamOut ("TxnTraceId", info.transactionId);
		
		
		CorrelationId corId = new CorrelationId (cache);
		
		return corId;
	}

	
	/**
	 * Builds a single-node trace from the instance's start and finish times. Parameters are
	 * layered in order: the instance's own parameters, then the stall message, then any error
	 * message (which overwrites the stall text under the same key), then the fixed keys, which
	 * overwrite instance parameters of the same name.
	 */
	private void createComponentTrace(AsyncComponentInstance instance, AsyncTransactionContext.AsyncComponentInvocation info) {
		String component = instance.info.componentName;
		long startTime = instance.startTime;
		long finishTime = instance.finishTime;
		long duration = finishTime - startTime;
		String corid = info.correlationGuid;
		String txId = info.transactionId;
		String callerTxId = info.callerTxId;
		String frontendTransactionId = null;
		String frontendComponentName = null;
		if (info.frontendInfo != null) {
			frontendTransactionId = info.frontendInfo.transactionId;
			frontendComponentName = info.frontendInfo.componentName;
		}
		String componentId = info.componentId;
		String callerComponentID = info.callerComponentID;
		Map<String, String> params = new HashMap<String, String>();
		if (instance.parameters != null) {
			params.putAll(instance.parameters);
		}
		if (instance.stallReported) {
			params.put("Error Message", STALLED_TRANSACTION);
		}
		if (instance.errorMessage != null) {
			params.put("Error Message", instance.errorMessage);
		}
		params.put("Trace Type", "Normal");
		params.put("CorCrossProcessData", corid);
		params.put("TxnTraceId", txId);
		if (callerTxId != null) {
			params.put("CallerTxnTraceId", callerTxId);
		}
		if (frontendTransactionId != null) {
			params.put("FrontendTxnTraceId", frontendTransactionId);
		}
		if (componentId != null) {
			params.put("Component ID", componentId);
		}
		if (callerComponentID != null) {
			params.put("Caller Component ID", callerComponentID);
		}
		
		TransactionComponentData root = TransactionComponentData.createMilliSecTransactionComponentData(component, startTime, duration, params,
				TransactionComponentData.kNoCalledComponents);
		
		// Example: component "Backends|db" with frontend "Frontends|Apps|shop" becomes root
		// "Frontends|asyncBackendCall|Apps|shop|Backends|db", with the backend node as its only
		// child. Both nodes are given the same params map.
		if ( reportFragmentsAsFrontend() && component.startsWith("Backends") && frontendComponentName != null) { 
			// wrap the backend node into a frontend node so that both are reported as separate entities
			TransactionComponentData backend = root;
			root = TransactionComponentData.createMilliSecTransactionComponentData("Frontends|asyncBackendCall|" + frontendComponentName.substring("Frontends|".length()) + "|" + component, startTime, duration, params,
					new TransactionComponentData[]{backend});
		}
		
		processTransactionTrace(root, info);
	}
	
	
	/**
	 * Like createComponentTrace, but the duration runs to the given time instead of the finish
	 * time and the trace type is ErrorSnapshot. Component id parameters are not added, and the
	 * node is queued directly after business-definition realization, with no sampling or filter
	 * decision.
	 */
	private void createErrorSnapshot(AsyncComponentInstance instance, long time) {
		String component = instance.info.componentName;
		AsyncTransactionContext.AsyncComponentInvocation info = instance.info;
		long startTime = instance.startTime;
		long duration = time - startTime;
		String corid = info.correlationGuid;
		String txId = info.transactionId;
		String callerTxId = info.callerTxId;
		String frontendTransactionId = null;
		if (info.frontendInfo != null) {
			frontendTransactionId = info.frontendInfo.transactionId;
		}
		Map<String, String> params = new HashMap<String, String>();
		if (instance.parameters != null) {
			params.putAll(instance.parameters);
		}
		if (instance.stallReported) {
			params.put("Error Message", STALLED_TRANSACTION);
		}
		if (instance.errorMessage != null) {
			params.put("Error Message", instance.errorMessage);
		}
		params.put("Trace Type", "ErrorSnapshot");
		params.put("CorCrossProcessData", corid);
		params.put("TxnTraceId", txId);
		if (callerTxId != null) {
			params.put("CallerTxnTraceId", callerTxId);
		}
		if (frontendTransactionId != null) {
			params.put("FrontendTxnTraceId", frontendTransactionId);
		}
		TransactionComponentData root = TransactionComponentData.createMilliSecTransactionComponentData(component, startTime, duration, params,
				TransactionComponentData.kNoCalledComponents);
		TransactionComponentData root0 = realizeBizDefIfNeeded(root);
		agent.IAgent_queueEvent(root0);
	}
	
	public AsyncComponentDownStreamCache getDownstreamCache() {
		return downstreamCache;
	}
	
	
	/**
	 * Three sources are tried in order, and the first that says yes decides the trace: auto
	 * tracing of this invocation or its frontend, then the sampling answer, then the legacy
	 * filters. Each one sets the "Trace Type" and "Trace Reason" parameters for the root.
	 */
	private void processTransactionTrace(TransactionComponentData root, AsyncTransactionContext.AsyncComponentInvocation info) {
		boolean shouldTrace = false;
		Map<String,String> rootParameters = new HashMap<String,String>();
		if ( AutoTracingHelper.sAutoTracingEnabled && (info.markedForAutoTrace || ( info.frontendInfo != null && info.frontendInfo.markedForAutoTrace))) {
			// Auto tracing counts against a priority clamp; once the clamp refuses, the decision
			// falls through to sampling.
			shouldTrace =  AutoTracingClampHelper.checkPriorityClampAndIncrement();
			if ( shouldTrace ) {
				String reason = info.autoTraceReason;
				String compId = info.autoTraceComponent; 
				// When this invocation carries no reason, the mark came from its frontend, so the
				// reason and component are taken from there.
				if ( reason == null ) {
					reason = info.frontendInfo.autoTraceReason;
					compId = info.frontendInfo.autoTraceComponent;
				}
				if ( AutoTracingController.useDetailedTriggerReasonInTrace() && compId != null ) {
					reason = reason + " [" + compId + "]";
				}
				
				rootParameters.put("Autotrace Trigger Criteria", reason);
				rootParameters.put("Trace Reason", "Autotrace");
				rootParameters.put("Trace Type", "Normal");
			}
		}
		
		// An invocation that was never marked sampled counts as NO, so the trace depends on the
		// legacy filters or a later sampling callback.
		ISamplingResult sample = info.sampled;
		if ( sample == null ) {
			sample = ISamplingResult.NO;
		}
		if ( !shouldTrace) {
			ISamplingResult.Answer answer = sample.shouldStartSampling();
			// any positive value of sampling makes agent tag trace as sampled
			if ( answer.choice == ISamplingResult.Choice.YES) {
				shouldTrace = true;
				rootParameters.put("Trace Type", "Sampled");
				if ( answer.byWho != null ) {
					rootParameters.put("Trace Reason", answer.byWho);
				}
			}
		}
		
		if (!shouldTrace) {
			// A legacy filter may put its own "Trace Reason" on the node. That value is moved into
			// the root parameters so it is not reported twice.
			shouldTrace = FilterController.pessimisticLegacyFiltersExecute(root);
			if (shouldTrace) {
				// we need to make IntroscopeAgent trace start with [Trace Type]=["Normal"]
				rootParameters.put("Trace Type", "Normal");
				String reason = root.getParameterValue("Trace Reason");
				if ( reason != null ) {
					rootParameters.put("Trace Reason", reason);
					// the legacy filter reason is moved to the root parameters
					root.getParameters().remove("Trace Reason");
				}
			}
		}
				
		// On an immediate yes, the collected parameters overlay the node's own. Sampling is
		// informed through a no-op callback, and the trace is sent at once with its correlation
		// guid.
		if ( shouldTrace) {
			// in case of snapshot without conventional frontend business definition is directly on the fragment
			TransactionComponentData root0 = realizeBizDefIfNeeded(root);
			root0.getParameters().putAll(rootParameters);
			sample.determineSampling(SamplingInput.wrap(root0), ISamplingResult.Callback.NO_OP_CALLBACK);
			sendTransactionTrace(root0, info.correlationGuid);
			return;
		}
		
		feedback.debug(ISamplingResult.kSamplingModule, "Trying to determine sampling for tcd=" + root + ", sample=" + sample + ", shouldTrace=" + shouldTrace);
		
		// Otherwise the node waits in the downstream cache under its correlation guid. A later YES
		// answer sends it once, since isAlreadySentToEM stops a second send, and then clears the
		// cache entry; other answers leave it cached.
		AsyncComponentTrace trace = new AsyncComponentTrace(root);
		downstreamCache.checkin(info.correlationGuid, trace);
		if ( sample.isDerivative() ) {
			feedback.debug(ISamplingResult.kSamplingModule, "while trying to determine sampling for virtual component we found derivative sampling result");
		}
		sample.determineSampling(SamplingInput.wrap(root), new ISamplingResult.Callback() {
			
			public void onSamplingDetermined(ISamplingResult.Answer answer) {
				feedback.debug(ISamplingResult.kSamplingModule, "Sampling for tcd=" + root + " is determined " + answer);
				switch (answer.choice) {
				case YES:
					if ( trace.isAlreadySentToEM() )
						break;
					trace.setSentToEM();
					TransactionComponentData root0 = realizeBizDefIfNeeded(trace.getTrace());
					root0.setParameterValue("Trace Type", "Sampled");
					if ( answer.byWho != null ) {
						root0.setParameterValue("Trace Reason", answer.byWho);
					}
					sendTransactionTrace(root0, info.correlationGuid);
					downstreamCache.clear(info.correlationGuid);
					break;
				case LEAD_IS_NOT_READY:
				case MAYBE:
				case NO:
					break;
				};
			}
		});

	}
	
	/**
	 * Queues the trace on the agent and, when the high performance cache exists and a guid is
	 * given, records the guid there as upstream and queues it.
	 */
	public void sendTransactionTrace(TransactionComponentData root , String guid ) {
			
		agent.IAgent_queueEvent(root);
		
		HighPerformanceTransactionCache highPerformanceCache = HighPerformanceTransactionCache.getInstance();		
		if (highPerformanceCache != null && guid != null) {
			highPerformanceCache.addUpstreamGUID(guid);
			highPerformanceCache.addToQueue(guid);
		}
	}
	
	/**
	 * Returns a business-transaction node built from the root when the root carries a "Business
	 * Definition" parameter and the helper can build one; otherwise it returns the root unchanged.
	 */
	public TransactionComponentData realizeBizDefIfNeeded(TransactionComponentData root) {
		if ( root.getParameterValue("Business Definition") == null )
			return root;
		TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
		if ( bizDefComponent == null )
			return root;
		return bizDefComponent;
	}



	/**
	 * Discovery marks are always priority auto traces with the fixed discovery reason.
	 */
	private void markForDiscoveryTrace(AsyncTransactionContext.AsyncComponentInvocation info, String component) {
		markForAutoTracing(info, "New transaction path discovered", component, true);
		
	}
	
	/**
	 * A null info is ignored. A later mark overwrites the reason, component and priority of an
	 * earlier one.
	 */
	private void markForAutoTracing(AsyncTransactionContext.AsyncComponentInvocation info, String reason, String component, boolean priority) {
		if ( info != null ) {
			info.markedForAutoTrace = true;
			info.autoTraceReason = reason;
			info.autoTraceComponent = component;
			info.isPriorityAutoTrace = priority;
		}
	}
	
	/**
	 * Marks the frontend invocation stored in the current transaction cache; does nothing when
	 * there is none.
	 */
	private void markFrontendForAutoTracing(InvocationData data, String reason, String component, boolean priority) {
		AsyncTransactionContext.AsyncComponentInvocation info = getAsyncFrontendInfoFromTransactionCache(data);
		markForAutoTracing(info, reason, component, priority);
	}
	
	/**
	 * Get frontend component that initiates the call of EJB/JMS/WS MessageDriven
	 * @param data
	 * @return
	 */
	public String getFrontendTxIdInCurrentThread(InvocationData data) {
		// Returns null when the current cache has no frontend or its frontend is itself an async
		// fragment (name prefix "Fragments|"); otherwise returns the transaction id kept for
		// snapshots.
		ITransactionCacheProvider virtualCursor = data.getVirtualCursor();
		String frontend = virtualCursor.getCurrentCache().getFrontend();
		// Synch fragment is there, but no frontend or fragment from async fragment
		if (frontend == null ||frontend.startsWith("Fragments|") )
			return null;
		String transactionId =CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(data);
		
		return transactionId;
	}

	/**
	 * Get frontend component name that initiates the call of EJB/JMS/WS MessageDriven
	 * @param data
	 * @return
	 */
	public String getFrontendNameInCurrentThread(InvocationData data) {
		// Same frontend test as above, but returns the frontend name instead of a transaction id.
		ITransactionCacheProvider virtualCursor = data.getVirtualCursor();
		String frontend = virtualCursor.getCurrentCache().getFrontend();
		// Synch fragment is there, but no frontend or fragment from async fragment
		if (frontend == null ||frontend.startsWith("Fragments|") )
			return null;
		
		return frontend;
	}

	/**
	 * Builds frontend info for a synchronous frontend running in this thread, stores it under the
	 * frontend key, and marks the cache as having async fragments. It returns null when there is
	 * no usable frontend or transaction id. The alive flag comes from the cache and may be null,
	 * which pop tolerates.
	 */
	public AsyncTransactionContext.AsyncComponentInvocation createSyncFrontendInfo(InvocationData data) {		
		ITransactionCacheProvider virtualCursor = data.getVirtualCursor();
		ITransactionCache cache = virtualCursor.getCurrentCache();
		String frontend = cache.getFrontend();
		// Synch fragment is there, but no frontend or fragment from async fragment
		if (frontend == null ||frontend.startsWith("Fragments|") )
			return null;
		String frontendTxId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(data);
		if (frontendTxId == null)
        	return null;

		AsyncTransactionContext.AsyncComponentInvocation frontendInfo = new AsyncTransactionContext.AsyncComponentInvocation();
		frontendInfo.isSynchronousFrontend = true;
		frontendInfo.transactionId = frontendTxId;
		frontendInfo.componentName = frontend;
		frontendInfo.isFrontendAlive = (AtomicBoolean) cache.getFromCache("FrontendTracer.IsAlive");
		putAsyncFrontendInfoToTransactionCache(data, frontendInfo);
		
		cache.setHasAsyncFragments();
		
		return frontendInfo;
	}
	
	/**
	 * The cleared sentinel maps to null; any other stored value is cast to invocation info.
	 */
	public static AsyncTransactionContext.AsyncComponentInvocation getAsyncFrontendInfoFromTransactionCache(InvocationData data) {
		ITransactionCacheProvider virtualCursor = data.getVirtualCursor();
		Object result =  virtualCursor.getCurrentCache().getFromCache(ASYN_THREAD_CORRELATION_FRONTEND_INFO);
		if(result == nullObject) {
			return null;
		} else {
			return (AsyncTransactionContext.AsyncComponentInvocation) result;
		}
	}
	
	public void putAsyncFrontendInfoToTransactionCache(InvocationData data, AsyncTransactionContext.AsyncComponentInvocation frontendInfo) {
		ITransactionCacheProvider virtualCursor = data.getVirtualCursor();
		ITransactionCache tc = virtualCursor.getCurrentCache();
		tc.putInCache(ASYN_THREAD_CORRELATION_FRONTEND_INFO, frontendInfo);
	}
	
	/**
	 * Backend counterpart of the frontend getter, with the same sentinel handling.
	 */
	public AsyncTransactionContext.AsyncComponentInvocation getAsyncBackendInfoFromTransactionCache(InvocationData data) {
		ITransactionCacheProvider virtualCursor = data.getVirtualCursor();
		Object result =  virtualCursor.getCurrentCache().getFromCache(ASYN_THREAD_CORRELATION_BACKEND_INFO);
		if(result == nullObject) {
			return null;
		} else {
			return (AsyncTransactionContext.AsyncComponentInvocation) result;
		}
	}
	
	public void putAsyncBackendInfoToTransactionCache(InvocationData data, AsyncTransactionContext.AsyncComponentInvocation backendInfo) {
		ITransactionCacheProvider virtualCursor = data.getVirtualCursor();
		virtualCursor.getCurrentCache().putInCache(ASYN_THREAD_CORRELATION_BACKEND_INFO, backendInfo);
	}
	
	/**
	 * Clears the backend slot by storing the sentinel rather than removing the key.
	 */
	public void clearAsyncBackendInfoToTransactionCache(InvocationData data) {
		ITransactionCacheProvider virtualCursor = data.getVirtualCursor();
		virtualCursor.getCurrentCache().putInCache(ASYN_THREAD_CORRELATION_BACKEND_INFO, nullObject);
	}
	
	/**
	 * Static entry points that forward to the shared stack and do nothing before getInstance has
	 * created it.
	 */
	public static void decorateComponentWithError(InvocationData data, String errMsg) {
		AsyncVirtualStack stack = instance.get();
		if ( stack != null ) {
			stack.decorateAsyncStackWithError(data, errMsg);
		}
	}
	
	public static void markForAutoTracing(InvocationData data, String reason, String component, boolean priority) {
		AsyncVirtualStack stack = instance.get();
		if ( stack != null ) {
			stack.markFrontendForAutoTracing(data, reason, component, priority);
		}
	}

	
	/**
	 * Both the frontend and the backend invocation in this thread's cache are decorated, using the
	 * same wall clock time.
	 */
	public void decorateAsyncStackWithError(InvocationData data, String errMsg) {
		// decorate fragment tracer (frontend)
		AsyncTransactionContext.AsyncComponentInvocation info = getAsyncFrontendInfoFromTransactionCache(data);
		if ( info != null ) {
			decorateComponentWithError(info, errMsg, data.getWallClockTime());
		}
		// decorate backend tracer 
		info = getAsyncBackendInfoFromTransactionCache(data);
		if ( info != null ) {
			decorateComponentWithError(info, errMsg, data.getWallClockTime());
		}
		
	}
	
	/**
	 * Repeating the same message is ignored, so the last fragment is not decorated twice. A
	 * different message replaces the stored one and produces a further error snapshot and error
	 * metric update.
	 */
	public void decorateComponentWithError(AsyncTransactionContext.AsyncComponentInvocation info, String errMsg, long time) {
		AsyncComponentInstance instance = asyncComponentInstances.get(info.invocationId);
		if (instance == null) return;
		if ( instance.errorMessage != null && instance.errorMessage.equals(errMsg)) {
			return; // prevents double decorations of last fragment
		}
		instance.errorMessage = errMsg;
		AsyncComponent component = instance.component;
		if (component == null) return;
		instance.metricProvider.updateAsyncComponentMetricsAtError(component.metrics, time);
		createErrorSnapshot(instance, time);
	}
	
	/**
	 * Run stall check for all currently running async components
	 * @param delay	how long to wait before deciding that component is stalled
	 * @param abortDelay	how long to wait before deciding that component is aborted
	 */
	public static void runStallCheck(long delay, long abortDelay) {
		AsyncVirtualStack stack = instance.get();
		if ( stack != null ) {
			stack.stallCheck(delay, abortDelay);
		}
	}
	
	
	/*
	 * Run stall, and optionally abort check for all currently running async components
	 */
	public void stallCheck(final long stallThreshold, final long transactionAbortThreshold) {
		final long nowInMillis = System.currentTimeMillis();
		final long stalledStart = nowInMillis - stallThreshold;
		final long abosrtStart = nowInMillis - transactionAbortThreshold;
		
		// Aborted ids are collected during iteration and removed only after the walk over the map
		// has ended.
		final List<Long> abortedComponents = new ArrayList<Long>();
		
		asyncComponentInstances.iterateThrougEntries(new ICappedMap.IOperateOnEntry<Long, AsyncComponentInstance>() {
			
			public void doOnEntry(Map.Entry<Long, AsyncComponentInstance> entry) {
				Long id = entry.getKey();
				AsyncComponentInstance instance = entry.getValue();
				// Entries whose value is null are queued for removal as well.
				if (instance == null) {
					if (id != null) {
						abortedComponents.add(id);
					}
					return;
				}
				// do stall thing
				if (instance.startTime < stalledStart && !instance.stallReported) {
					instance.stallReported = true;
					decorateComponentWithStall(instance, nowInMillis);
				}
				
				// abort check -- kick off components that are running for too long
				
				if ((transactionAbortThreshold > 0) && (instance.startTime < abosrtStart)) {
					// An instance can be stalled and aborted in the same pass, which produces two
					// error snapshots. The sampling result, when present, receives the invalid
					// input with a no-op callback.
					abortedComponents.add(id);
					instance.metricProvider.updateAsyncComponentMetricsAtAbort(instance.component.metrics, nowInMillis, instance.stallReported);
					instance.errorMessage = ABORTED_TRANSACTION;
					createErrorSnapshot(instance, nowInMillis);
					
					ISamplingResult sampled = instance.info.sampled;
					if ( sampled != null )
						sampled.determineSampling(ISamplingInput.INVALID, ISamplingResult.Callback.NO_OP_CALLBACK);
				}
			}
		});
		
		for (long id : abortedComponents) {
			asyncComponentInstances.remove(id);
		}
	}
	
	
	/**
	 * Records the stall in the component's metrics and emits an error snapshot up to the given
	 * time; does nothing when the instance has no component.
	 */
	public void decorateComponentWithStall(AsyncComponentInstance instance, long time) {
		AsyncComponent component = instance.component;
		if (component == null) return;
		instance.metricProvider.updateAsyncComponentMetricsAtStall(component.metrics, time);
		createErrorSnapshot(instance, time);
	}


	/**
	 * Registers five boolean properties whose set callbacks write the static flags above. The
	 * defaults given are true, true, false, true and false, in order of registration.
	 */
	private static void defineConfigurationProperties(ConfigurationManager agentConfig, Module module, IModuleFeedbackChannel feedback, IStringLocalizer stringLocalizer) {
		agentConfig.add(new BooleanConfigurationProperty(
				kAsyncTransactionTraceSupressEmptyFragments, 
				true, 
				null,
				feedback, 
				module,
				stringLocalizer) {
			public void set(Object newValue) {
				bSupressEmptyFragmentTracing = ((Boolean) newValue).booleanValue();
			}
		});
		
		agentConfig.add(new BooleanConfigurationProperty(
				kAsyncTransactionTraceCacheFragments, 
				true, 
				null,
				feedback, 
				module,
				stringLocalizer) {
			public void set(Object newValue) {
				bCacheDownstreamFragments = ((Boolean) newValue).booleanValue();
			}
		});
		
		
		agentConfig.add(new BooleanConfigurationProperty(
				kFragmentsAsFrontendPropertyKey, 
				false, 
				null,
				feedback, 
				module,
				stringLocalizer) {
			public void set(Object newValue) {
				fragmentsAsFrontends = ((Boolean) newValue).booleanValue();
			}
		});
		
		agentConfig.add(new BooleanConfigurationProperty(
				kFragmentsByFrontendPropertyKey, 
				true, 
				null,
				feedback, 
				module,
				stringLocalizer) {
			public void set(Object newValue) {
				fragmentsByFrontends = ((Boolean) newValue).booleanValue();
			}
		});
		
		agentConfig.add(new BooleanConfigurationProperty(
				kFragmentsAfterFrontnedPropertyKey, 
				false, 
				null,
				feedback, 
				module,
				stringLocalizer) {
			public void set(Object newValue) {
				fragmentsAfterFrontends = ((Boolean) newValue).booleanValue();
			}
		});
	}
	
	/**
	 * LRU intern cache for parameter values, so that repeated equal strings share one instance.
	 */
	private static final ObjectInternLRUCache<String> sStringsInternCache = new ObjectInternLRUCache<String>(8, 1024);
	
	public static String internAsyncString(String value) {
		return sStringsInternCache.intern(value);
	}


	/**
	 * Picks the frontend or backend info by type, then its live instance. It logs at debug level
	 * and returns null when either one is missing.
	 */
	public AsyncComponentInstance getComponentForDecorationWithParam(InvocationData data, String type) {
		AsyncTransactionContext.AsyncComponentInvocation info = null;
        if (FRONTEND_COMPONENT.equalsIgnoreCase(type)) {
            info = getAsyncFrontendInfoFromTransactionCache(data);
        }
        else if (BACKEND_COMPONENT.equalsIgnoreCase(type)) {
        	info = getAsyncBackendInfoFromTransactionCache(data);
        }
        
        if (info != null) {
			AsyncComponentInstance instance = asyncComponentInstances.get(info.invocationId);
			if(instance == null) {
				if ( feedback.isDebugEnabled(module) ) {
					feedback.debug(module, "Failed to find correlated async component instance. " + 
							data.getProbeInformation().getProbeIdentification().getProbeClassName() + "." + 
							data.getProbeInformation().getProbeIdentification().getProbeMethodName());
				}
				return null;
			}
			
			return instance;
		}
		else {
			if ( feedback.isDebugEnabled(module) ) {
				feedback.debug(module, "Failed to find correlated async component " + type + " info. " + 
						data.getProbeInformation().getProbeIdentification().getProbeClassName() + "." + 
						data.getProbeInformation().getProbeIdentification().getProbeMethodName());
			}
			return null;
		}
	}
	
	
	/**
	 * Stores the interned value on the live instance; createComponentTrace and createErrorSnapshot
	 * later copy it into the trace parameters.
	 */
	public void decorateComponentWithParam(InvocationData data, String name, String value, String type) {
		AsyncComponentInstance instance = getComponentForDecorationWithParam(data, type);
		if ( instance != null ) {
			instance.putParameter(name, internAsyncString(value));
		}
	}
	
	/**
	 * Same lookup as getComponentForDecorationWithParam, returning the parameter's string form or
	 * null.
	 */
	public String getComponentDecoratedWithParam(InvocationData data, String name, String type) {
		AsyncTransactionContext.AsyncComponentInvocation info = null;
        if (FRONTEND_COMPONENT.equalsIgnoreCase(type)) {
            info = getAsyncFrontendInfoFromTransactionCache(data);
        }
        else if (BACKEND_COMPONENT.equalsIgnoreCase(type)) {
        	info = getAsyncBackendInfoFromTransactionCache(data);
        }
        
        if (info != null) {
			AsyncComponentInstance instance = asyncComponentInstances.get(info.invocationId);
			if(instance == null) {
				if ( feedback.isDebugEnabled(module) ) {
					feedback.debug(module, "Failed to find correlated async component instance. " + 
							data.getProbeInformation().getProbeIdentification().getProbeClassName() + "." + 
							data.getProbeInformation().getProbeIdentification().getProbeMethodName());
				}
				return null;
			}
			
			Object v = instance.getParameter(name);
			return v != null ? v.toString() : null;
		}
		else {
			if ( feedback.isDebugEnabled(module) ) {
				feedback.debug(module, "Failed to find correlated async component " + type + " info. " + 
						data.getProbeInformation().getProbeIdentification().getProbeClassName() + "." + 
						data.getProbeInformation().getProbeIdentification().getProbeMethodName());
			}
			return null;
		}
	}



	public static boolean reportFragmentsByFrontend() {
		return fragmentsByFrontends;
	}

	public static boolean reportFragmentsAsFrontend() {
		return fragmentsAsFrontends;
	}

	public static boolean reportFragmentsAfterFrontend() {
		return fragmentsAfterFrontends;
	}
	
	/**
	 * Strips the "Frontends|" prefix by its length without checking it. Example: frontend
	 * "Frontends|Apps|shop" with fragment "task" gives "Apps|shop|task"; a null frontend returns
	 * the fragment unchanged.
	 */
	public static String formatFragmentName(String frontendName, String fragmentName) {
		String name = fragmentName;
		if (frontendName != null) {
			StringBuilder sb = new StringBuilder(frontendName.substring("Frontends|".length()));
			name = sb.append("|").append(name).toString();
		}
		return name;
	}
	
	/**
	 * Example: "task" becomes "Frontends|task" when fragments are reported as frontends, otherwise
	 * "Fragments|task".
	 */
	public static String addFragmentPrefix(String fragmentName) {
		String prefix = reportFragmentsAsFrontend() ? "Frontends|" : "Fragments|";
		StringBuilder sb = new StringBuilder(prefix);
		return sb.append(fragmentName).toString(); 
	}
	
	
	/*
	 * walk through threshold map and trigger AsyncComponents to set threshold for their specific components
	 * 
	 */
	
	public boolean setElapsedTimeAutoTraceThreshold(final HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> thresholdMap) {
		// Components without blame metrics are skipped. Each blame holder is checked against the
		// map, and the last matching trigger sets the component's threshold; the method always
		// returns true.
		asyncComponents.iterateThrougEntries(new ICappedMap.IOperateOnEntry<String, AsyncComponent>() {
			public void doOnEntry(Map.Entry<String, AsyncComponent> entry) {
				AsyncComponent comp = entry.getValue();
				// meticsHolder == null in case of non zero allocation control
				AsyncMetricHolder metricHolders[] = comp.metrics.blameMetrics; 
				if (metricHolders == null) {
					return;
				}
				AgentMetricThresholdTrigger trigger;
				for (AsyncMetricHolder holder : metricHolders) {
					trigger = WilyTransactionStructure.findArtMetricInArrayForThresholdTrigger(
							holder.metric, thresholdMap, feedback, module);
					if (trigger != null) {
						comp.elapsedTimeAutoTraceThreshold = trigger.getElapsedTimeThreshold();
					}
				}
			}
		});
		return true;
	}
	
	/*
	 * walk through threshold map and trigger asyncComponents to clear threshold in their specific components
	 * 
	 */
	public boolean clearElapsedTimeAutoTraceThreshold(final HashMap<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> thresholdMap) {
		// Resets the threshold to 0 for any component with a blame metric found in the map, which
		// switches off the check in pop.
		asyncComponents.iterateThrougEntries(new ICappedMap.IOperateOnEntry<String, AsyncComponent>() {
			public void doOnEntry(Map.Entry<String, AsyncComponent> entry) {
				AsyncComponent comp = entry.getValue();
				AsyncMetricHolder metricHolders[] = comp.metrics.blameMetrics; 
				if (metricHolders == null) {
					return;
				}
				AgentMetricThresholdTrigger trigger;
				for (AsyncMetricHolder holder : metricHolders) {
					trigger = WilyTransactionStructure.findArtMetricInArrayForThresholdTrigger(
							holder.metric, thresholdMap, feedback, module);
					if (trigger != null) {
						comp.elapsedTimeAutoTraceThreshold = 0;
					}
				}
			}

		});
		return true;
	}
	
	/*
	 * clear all elapsedTimeAutoTraceThreshold
	 */	
	public boolean clearAllElapsedTimeAutoTraceThresholds() {
		// Resets every component's threshold to 0 regardless of its metrics.
		asyncComponents.iterateThrougEntries(new ICappedMap.IOperateOnEntry<String, AsyncComponent>() {
			public void doOnEntry(Map.Entry<String, AsyncComponent> entry) {
				AsyncComponent comp = entry.getValue();
				comp.elapsedTimeAutoTraceThreshold = 0;
			}

		});
		return true;
	}
		
}
