/*
 * Tracks asynchronous frontend and backend components that start on one thread and finish on
 * another, and turns each finished one into a transaction trace for the agent. A probe calls
 * pushFrontend or pushBackend, which collect correlation and transaction ids into an invocation
 * record and call push; push registers the component's metrics once and stores a live instance
 * keyed by the invocation id. pop removes that instance, updates end metrics and sends the trace
 * through sampling, legacy filters and discovery tracing. A periodic stallCheck scans the live
 * instances and reports stalls and aborts, while the transaction-cache helpers let later probes on
 * the same thread find the current frontend or backend record to attach errors and parameters.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyStartTransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.DiscoveryTracingEnabledProperty;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.adt.ConcurrentHighPerformanceLRUHashMap;
import com.dorratra.util.adt.ConcurrentMapFactory;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncVirtualStack {
  protected IModuleFeedbackChannel feedback;
  protected static Module module = new Module("AsyncVirtualStack");

  /**
   * Keys under which the frontend record, frontend transaction id, frontend name and backend
   * record are kept in the per-thread transaction cache.
   */
  static final String ASYN_THREAD_CORRELATION_FRONTEND_INFO = "asyn.thread.correlation.frontend.info";
  static final String ASYN_THREAD_CORRELATION_FRONTEND_TRXID = "asyn.thread.correlation.frontend.trxid";
  static final String ASYN_THREAD_CORRELATION_FRONTEND_NAME = "asyn.thread.correlation.frontend.name";
  static final String ASYN_THREAD_CORRELATION_BACKEND_INFO = "asyn.thread.correlation.backend.info";
  

  /**
   * Error messages written into snapshot parameters; ABORTED_TRANSACTION is set by stallCheck when
   * an instance passes the abort threshold.
   */
  static final String STALLED_TRANSACTION = "Stalled Transaction";
  static final String ABORTED_TRANSACTION = "Transaction aborted due to timeout.";

  /**
   * Sentinel stored by clearAsyncBackendInfoToTransactionCache; both record getters turn it back
   * into null, so a cleared slot reads as empty.
   */
  private static final Object
      nullObject = new Object();

  public static final String
      FRONTEND_COMPONENT = "Frontend component";

  public static final String
      BACKEND_COMPONENT = "Backend component";

  /**
   * Minimum gap in milliseconds between discovery traces for one component; defaults to one hour
   * and is replaced by the trace-structure aging period when that behavior is registered.
   */
  private long disoveryTraceAgingPeriod = 3600000;

  // these 2 fields are for putting "the end points for agg metrics out to the NextHops table"
  public static class AsyncMetricHolder {
    /**
     * Repository slot for this metric array; registerMetrics replaces it with the one returned by
     * the global gatherer.
     */
    public IRepository sds;
    public AgentMetric[] metric;

    public AsyncMetricHolder(IRepository sds, AgentMetric metric[]) {
      this.sds = sds;
      this.metric = metric;
    }
  }

  /**
   * Per component name state shared by all its instances: the metric holders built once in push
   * and the time of the last discovery trace, which starts at 0 so the first trace always counts
   * as new.
   */
  private static class AsyncComponent {
    public String componentName;
    public long discoveryStamp;
    public AsyncMetricHolder[]  metrics;
    // TODO: add error reporting
  }

  /**
   * State of one running invocation, created by push and removed by pop or by an abort in
   * stallCheck; stallReported makes sure a stall is reported at most once per instance.
   */
  private static class AsyncComponentInstance {
    public AsyncComponent component;
    public long startTime;
    public boolean stallReported;
    public String errorMessage;
    public IAsyncMetricProvider metricProvider;

    public String correlationGuid;
    public String transactionId;
    public String callerTransactionId;
    public String frontendTransactionId;
    public String frontendComponentName;
    public String callerComponentID;

    /**
     * Concurrent map because probes on other threads may add parameters while pop copies them into
     * the trace.
     */
    public final Map<String, String> parameters = new ConcurrentHashMap<String, String>();
    public Object putParameter(String name, String value) {
      return parameters.put(name, value);
    }
    public Object getParameter(String name) {
      return parameters.get(name);
    }
  }

  /**
   * Holds the single shared stack; the static entry points do nothing while it is still null.
   */
  private static AtomicReference<AsyncVirtualStack> instance
      = new AtomicReference<AsyncVirtualStack>(null);

  /**
   * Lazy creation by compare-and-set: several threads may build an instance, but only the winner
   * defines the configuration properties, and every caller then returns the stored winner.
   */
  public static AsyncVirtualStack getInstance(IAgent agent) {
    AsyncVirtualStack processor = instance.get();
    if (processor == null) {
      if (instance.compareAndSet(null, new AsyncVirtualStack(agent))) {
        ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        if (cm != null) {
          defineConfigurationProperties(cm, agent.IAgent_getModule(), agent.IAgent_getModuleFeedback(), agent
              .IAgent_getStringLocalizer());
        }
      }
      processor = instance.get();
    }
    return processor;
  }

  /**
   * Sets up two capped concurrent maps, one for component types and one for live instances, and
   * registers a filter that drops traces made only of an empty fragment.
   */
  private AsyncVirtualStack(IAgent agent) {
    this.feedback = agent.IAgent_getModuleFeedback();
    this.factory = (ConcurrentMapFactory)agent.IAgent_getConcurrentMapFactory();
    ConcurrentMapFactory.ConcurrentMapPolicy p;
    p = new ConcurrentMapFactory.ConcurrentMapPolicy("AsyncComponentMap",
        ConcurrentMapFactory.ConcurrentMapType.Capped, true,
        ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal,
        16, 1000, 0, 0.75f, 1000, 0);

    IntervalHeartbeat beat = agent.IAgent_getCommonHeartbeat();
    factory.addMapPolicy("AsyncComponentMap", p, feedback, beat);
    asyncComponents = factory.getConcurrentCappedHashMap("AsyncComponentMap");

    p = new ConcurrentMapFactory.ConcurrentMapPolicy("AsyncComponentInstanceMap",
        ConcurrentMapFactory.ConcurrentMapType.Capped, true,
        ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal,
        16, 1000, 0, 0.75f, 1000, 0);
    factory.addMapPolicy("AsyncComponentInstanceMap", p, feedback, beat);
    asyncComponentInstances = factory.getConcurrentCappedHashMap("AsyncComponentInstanceMap");

    // Reuses the trace-structure aging period for discovery tracing so both expire on the same
    // schedule.
    IRegisteredBehavior agingBehavior = (IRegisteredBehavior)WilyTransactionStructure.agingTransactionStructureHandle.get();
    if (agingBehavior != null) {
      disoveryTraceAgingPeriod =
          agingBehavior.IRegisteredBehavior_getPeriod();
    }
    this.agent = agent;
    // The filter suppresses a trace only when suppression is on, the root element's component
    // starts with "Fragments|", and every later start instance whose element is a
    // WilyTransactionElement starts with "Handovers|"; for example a fragment root followed only
    // by handovers is dropped, while one extra "Backends|Db" child keeps it.
    FilterController.addSupressTraceFilter(new FilterController.ISupressTraceFilter() {
      public boolean isTraceSupressed(List<WilyTransactionInstance> trace, TransactionCollectStatus tcs) {
        if (bSupressEmptyFragmentTracing == false) {
          return false;
        }

        WilyTransactionInstance root = trace.get(0);
        if (root instanceof WilyStartTransactionInstance) {
          WilyStartTransactionInstance start = (WilyStartTransactionInstance)root;
          ITransactionElement e = start.getTransactionElement();
          if (e instanceof WilyTransactionElement) {
            WilyTransactionElement element = (WilyTransactionElement)e;
            if (element.getComponentName().startsWith("Fragments|")) {
              for (int i = 1; i < trace.size(); i++) {
                WilyTransactionInstance instance = trace.get(i);
                if (instance instanceof WilyStartTransactionInstance) {
                  ITransactionElement e2 = ((WilyStartTransactionInstance)instance).getTransactionElement();
                  if (e2 instanceof WilyTransactionElement) {
                    WilyTransactionElement current = (WilyTransactionElement)e2;
                    if (!current.getComponentName().startsWith("Handovers|")) {
                      return false;
                    }
                  }
                }
              }
              return true;
            }
          }
        }
        return false;
      }
    });
  }

  /**
   * Key used by discovery tracing to look up the AsyncComponent for a finished trace; subclasses
   * may override it.
   */
  protected String calculateDiscoveryKey(TransactionComponentData root) {
    return root.getResource();
  }

  /**
   * Starts tracking an async frontend component.
   * @return the invocation info of the component
   */
  public AsyncTransactionContext.AsyncComponentInvocation pushFrontend(String componentName,
                                                                       InvocationData invocationData,
                                                                       IAsyncMetricProvider metricProvider) {
    // The caller's transaction id and component id come from the incoming cross-process parameters
    // of the current thread.
    AsyncTransactionContext.AsyncComponentInvocation info = new AsyncTransactionContext
        .AsyncComponentInvocation();

    ThreadCorrelationId corrid = new ThreadCorrelationId();
    SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
    info.callerTxId = cache.getStringParamIn("TxnTraceId");
    info.callerComponentID = cache.getStringParamIn("Caller Component ID");

    // Use the transaction id from the transaction cache, starting a new transaction if there is none
    info.transactionId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(invocationData);
    // When the thread has no transaction yet, one is prepared first so that the frontend always
    // carries a transaction id.
    if (info.transactionId == null) {
       
      // this could happen for frontends where we do not start a transaction first. 
      CrossProcessCorrelationAdmin.prepForNewTransaction(agent, invocationData);
      info.transactionId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(invocationData);
      
    }
    info.correlationGuid = cache.getCorrelationID();
    info.frontendComponentName = componentName;

    SharedCrossProcessData outgoingCorId = corrid.getOutgoingNonSerializedCrossProcessData();
    // Removes the outgoing transaction id so it is not sent onward from this thread after the
    // frontend has taken over.
    cache.removeParamOut("TxnTraceId");
    corrid = new ThreadCorrelationId(outgoingCorId);
    return push(componentName, info, invocationData, metricProvider);
  }

  /**
   * Generates the fresh transaction ids given to each backend in pushBackend.
   */
  private static GUIDGenerator guidGenerator = GUIDGenerator.getInstance();

  /**
   * Starts tracking an async backend component.
   * @return the invocation info of the component
   */
  public AsyncTransactionContext.AsyncComponentInvocation pushBackend(String componentName,
                                                                      InvocationData invocationData,
                                                                      IAsyncMetricProvider metricProvider) {
    AsyncTransactionContext.AsyncComponentInvocation info = new AsyncTransactionContext
        .AsyncComponentInvocation();
    SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
    // For a backend the caller is the thread's current transaction, and the frontend id is looked
    // up first in the transaction cache, then from a non-fragment frontend running on this thread.
    info.callerTxId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(invocationData);      
    String frontendTxid = getFrontendTransactionIdFromTransactionCache(invocationData);
    if (frontendTxid == null) {
      frontendTxid = getFrontendTxIdInCurrentThread(invocationData);
    }
    info.frontendTxId = frontendTxid;
    String frontendName = getFrontendComponentNameFromTransactionCache(invocationData);
    if (frontendName == null) {
      frontendName = getFrontendNameInCurrentThread(invocationData);
    }
    info.frontendComponentName = frontendName;

    // Create a new transaction id for the backend
     info.transactionId = guidGenerator.generateKey();


    info.correlationGuid = cache.getCorrelationID();
    return push(componentName, info, invocationData, metricProvider);
  }

  /**
   * Common start path for both kinds: records the wall-clock start, keys the instance by the
   * invocation id and returns the same info object, now with componentId set, for the caller to
   * hand to pop later.
   */
  public AsyncTransactionContext.AsyncComponentInvocation push(String componentName,
                                                               AsyncTransactionContext.AsyncComponentInvocation info,
                                                               InvocationData invocationData,
                                                               IAsyncMetricProvider metricProvider) {
    invocationData.storeWallClockStartTime();

    info.componentId = invocationData.getInvocationId();

    // If two threads create the same component at once, putIfAbsent keeps the first one and the
    // other thread uses it; metrics are built and registered before the race is decided.
    AsyncComponent component = asyncComponents.get(componentName);
    if (component == null) {
      component = new AsyncComponent();
      component.componentName = componentName;
      component.metrics = metricProvider.constructAsyncComponentMetrics(component.componentName);
      registerMetrics(component.componentName, component.metrics);
      AsyncComponent already_exists = asyncComponents.putIfAbsent(componentName, component);

      if (already_exists != null) {
        component = already_exists;
      }
    }

    AsyncComponentInstance instance = new AsyncComponentInstance();
    instance.startTime = invocationData.getWallClockStartTime();
    instance.component = component;
    instance.correlationGuid = info.correlationGuid;
    instance.transactionId = info.transactionId;
    instance.callerTransactionId = info.callerTxId;
    instance.frontendTransactionId = info.frontendTxId;
    instance.frontendComponentName = info.frontendComponentName;
    instance.callerComponentID = info.callerComponentID;
    instance.metricProvider = metricProvider;
    metricProvider.updateAsyncComponentMetricsAtStart(component.metrics, instance.startTime);

    // putIfAbsent keeps an instance already stored under the same invocation id, so a duplicate
    // push does not replace the running one although its start metrics were still updated.
    asyncComponentInstances.putIfAbsent(info.componentId, instance);
    
    return info;
  }

  /**
   * Ends an invocation: removing the instance means a second pop, or a pop after stallCheck
   * aborted it, finds nothing and returns without metrics or trace.
   */
  public void pop(AsyncTransactionContext.AsyncComponentInvocation info, InvocationData invocationData,
                  IAsyncMetricUpdater metricUpdater) {
    AsyncComponentInstance instance = asyncComponentInstances.remove(info.componentId);
    if (instance == null) {
      // TODO: Report error
      return;
    }

    AsyncComponent component = instance.component;
    if (component == null) {
      // TODO: report error
      return;
    }

    long finishTime = invocationData.getWallClockFinishTime();

    metricUpdater.updateAsyncComponentMetricsAtEnd(component.metrics, instance.startTime, finishTime, instance.stallReported);
    createComponentTrace(instance, finishTime);
  }


  /**
   * For each holder the repository is swapped for the one the global gatherer returns, and the
   * first metric of each holder joins a group named after the component; an empty array adds an
   * empty group.
   */
  private void registerMetrics(final String componentName,
                               final AsyncMetricHolder metrics[]) {

    List<AgentMetric> metricsForGrouping = new ArrayList<AgentMetric>(5);
    for (int i = 0; i < metrics.length; i++) {
      // inserts metric into the global gatherer, returns an SDSwith the correct instance id to set into the metric.
      metrics[i].sds =
          (WilyTransactionStructure.
              putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metrics[i].metric), metrics[i].sds));
      metricsForGrouping.add(metrics[i].metric[0]);
    }

    agent.IAgent_getMetricRecordingAdministrator().addMetricGroup(componentName, metricsForGrouping);
  }

  /**
   * Creation of a CorrelationID for use by Thread pools
   */
  public CorrelationId createCorrelationIdForComponent(AsyncTransactionContext.AsyncComponentInvocation info) {
    // Builds a correlation id for work handed to a thread pool, copying the current correlation
    // id, sequence id and propagation flag and adding the component's own transaction id as the
    // outgoing TxnTraceId.
    SharedCrossProcessData current = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
    String correlationGuid = current.getCorrelationID();
    
    if (correlationGuid == null) {
        // A new correlation id is created here but not used further.
        new CorrelationId();
    }
    SharedCrossProcessData cache =
        SharedCrossProcessData.createNewInstance
          (current.getCorrelationID(), current.getSeqID().getSequenceId(), current.getPropagationFlag());

    // also need to add the new txid of the component
    cache.addParamOut("TxnTraceId", info.transactionId);
    
    
    return new CorrelationId(cache);
  }

  /**
   * Builds the trace for a finished instance; duration is finish minus start, so start 1000 and
   * finish 1250 gives 250 ms.
   */
  private void createComponentTrace(AsyncComponentInstance instance, long finishTime) {

    String component = instance.component.componentName;
    long startTime = instance.startTime;
    long duration = finishTime - startTime;
    String corid = instance.correlationGuid;
    String txId = instance.transactionId;
    String callerTxId = instance.callerTransactionId;
    String frontendTransactionId = instance.frontendTransactionId;
    String callerComponentID = instance.callerComponentID;

    // Copies the parameters so later changes to the live map cannot alter the trace being built.
    Map<String, String> params = new HashMap<String, String>();
    if (instance.parameters != null) {
      params.putAll(instance.parameters);
    }

    if (instance.stallReported) {
      params.put("Error Message", STALLED_TRANSACTION);
    }

    // Written after the stall message, so an explicit error replaces "Stalled Transaction" under
    // the same key.
    if (instance.errorMessage != null) {
      params.put("Error Message", instance.errorMessage);
    }

    params.put("Trace Type", "Normal");
    params.put("CorCrossProcessData", corid);
    params.put("TxnTraceId", txId);

    if (callerTxId != null) {
      // TODO: Use reserved value
      params.put("CallerTxnTraceId", callerTxId);
    }

    if (frontendTransactionId != null) {
      // TODO: Use reserved value
      params.put("FrontendTxnTraceId", frontendTransactionId);
    }

    // Each trace has a single component, so its id is fixed.
    params.put("Component ID", "1");
    if (callerComponentID != null) {
      params.put("Caller Component ID", callerComponentID);
    }

    TransactionComponentData root =
      TransactionComponentData.createMilliSecTransactionComponentData
          (component, startTime, duration, params, TransactionComponentData.kNoCalledComponents);

    // Worked example: component "Backends|Db" with frontend "Frontends|Apps|Shop" gives a root
    // "Frontends|asyncBackendCall|Apps|Shop|Backends|Db", with the backend as its only child and
    // the same params. frontendComponentName must start with "Frontends|", because only its length
    // is stripped; without a frontend the backend is reported alone.
    if (reportFragmentsAsFrontend() && component.startsWith("Backends") && instance.frontendComponentName != null) {
      TransactionComponentData backend = root;
      root = TransactionComponentData.createMilliSecTransactionComponentData(
        new StringBuilder("Frontends|").
          append("asyncBackendCall").
          append("|").
          append(instance.frontendComponentName.substring("Frontends|".length())).
          append("|").
          append(component).toString(),
        startTime, duration, params, 
         new TransactionComponentData[]{backend});
    }
    // The wrapped or plain root still has to pass the tracing decision before it is queued.
    processTransactionTrace(root);
  }

  /**
   * Unlike createComponentTrace, error snapshots skip sampling and filters and are queued
   * directly, and they carry neither the decorated parameters nor the component ids.
   */
  private void createErrorSnapshot(AsyncComponentInstance instance, long time) {

    String component = instance.component.componentName;
    long startTime = instance.startTime;
    long duration = time - startTime;
    String corid = instance.correlationGuid;
    String txId = instance.transactionId;
    String callerTxId = instance.callerTransactionId;
    String frontendTransactionId = instance.frontendTransactionId;

    Map<String, String> params = new HashMap<String, String>();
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
      // TODO: Use reserved value
      params.put("CallerTxnTraceId", callerTxId);
    }

    if (frontendTransactionId != null) {
      // TODO: Use reserved value
      params.put("FrontendTxnTraceId", frontendTransactionId);
    }

    TransactionComponentData root =
        TransactionComponentData.createMilliSecTransactionComponentData
            (component, startTime, duration, params, TransactionComponentData.kNoCalledComponents);

    agent.IAgent_queueEvent(root);
  }

  /**
   * Three chances to trace in order: sampling, then the legacy filters, then discovery; a sampled
   * trace has its Trace Type changed from "Normal" to "Sampled".
   */
  private void processTransactionTrace(TransactionComponentData root) {

    boolean shouldTrace = false;

    boolean shouldSample = FilterController.samplingExecute(Long.MAX_VALUE, agent);
    if (shouldSample) {
      root.setParameterValue("Trace Type", "Sampled");
      shouldTrace = true;
    }

    if (!shouldTrace) {
      boolean passesFilter = FilterController.pessimisticLegacyFiltersExecute(root);
      if (passesFilter) {
        shouldTrace = true;
      }
    }

    if (!shouldTrace && DiscoveryTracingEnabledProperty.discoveryTracingEnabled) {
      String key = calculateDiscoveryKey(root);
      AsyncComponent component = asyncComponents.get(key);
      if (component != null) {
        long lastSent = component.discoveryStamp;
        long now = System.currentTimeMillis();

        // A component traces if it never sent one or its last one is older than the aging period;
        // with last 1000, period 3600000 and now 3601500, 3601000 is earlier than now, so a trace
        // is sent and the stamp moves to 3601500.
        if ((lastSent == 0) || (lastSent + disoveryTraceAgingPeriod < now)) {
          shouldTrace = true;
          String reason = "New transaction path discovered";
          root.setParameterValue("Autotrace Trigger Criteria", reason);
          component.discoveryStamp = now;
        }
      }
    }

    if (shouldTrace) {
      agent.IAgent_queueEvent(root);
    }
  }

  /**
   * Null ids are not stored, so an earlier value in the cache stays in place.
   */
  public static void putFrontendTransactionIdToTransactionCache(InvocationData invocationData,
                                                                String trxId) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    if (trxId != null) {
      virtualCursor.getCurrentCache().putInCache(ASYN_THREAD_CORRELATION_FRONTEND_TRXID, trxId);
    }
  }

  public static String getFrontendTransactionIdFromTransactionCache(InvocationData invocationData) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    return (String)virtualCursor.getCurrentCache().getFromCache(ASYN_THREAD_CORRELATION_FRONTEND_TRXID);
  }

  public static void putFrontendComponentNameToTransactionCache(InvocationData invocationData,
                                                                String name) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    if (name != null) {
      virtualCursor.getCurrentCache().putInCache(ASYN_THREAD_CORRELATION_FRONTEND_NAME, name);
    }
  }

  public static String getFrontendComponentNameFromTransactionCache(InvocationData invocationData) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    return (String)virtualCursor.getCurrentCache().getFromCache(ASYN_THREAD_CORRELATION_FRONTEND_NAME);
  }

  /**
   * Returns the thread's transaction id only when a real frontend, not a fragment, is running on
   * this thread; otherwise null.
   */
  public String getFrontendTxIdInCurrentThread(InvocationData invocationData) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    String frontend = virtualCursor.getCurrentCache().getFrontend();
    if ((frontend != null) && (!frontend.startsWith("Fragments|"))) {
      String transactionId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(invocationData);

      return transactionId;
    } else {
      return null;
    }
  }

  /**
   * Same test as getFrontendTxIdInCurrentThread, returning the frontend name instead of the
   * transaction id.
   */
  public String getFrontendNameInCurrentThread(InvocationData invocationData) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    String frontend = virtualCursor.getCurrentCache().getFrontend();
    if ((frontend != null) && (!frontend.startsWith("Fragments|"))) {
      return frontend;
    } else {
      return null;
    }
  }

  /**
   * Whatever is stored under the key is cast to the invocation record, except the sentinel, which
   * becomes null.
   */
  public AsyncTransactionContext.AsyncComponentInvocation getAsyncFrontendInfoFromTransactionCache(InvocationData invocationData) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    Object result = virtualCursor.getCurrentCache().getFromCache(ASYN_THREAD_CORRELATION_FRONTEND_INFO);
    if (result == nullObject) {
      return null;
    }
    AsyncTransactionContext.AsyncComponentInvocation frontendInfo =
      (AsyncTransactionContext.AsyncComponentInvocation)result;
    return frontendInfo;
  }

  public void putAsyncFrontendInfoToTransactionCache(InvocationData invocationData,
                                                     AsyncTransactionContext.AsyncComponentInvocation frontendInfo) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    ITransactionCache tc = virtualCursor.getCurrentCache();
    tc.putInCache(ASYN_THREAD_CORRELATION_FRONTEND_INFO, frontendInfo);
  }

  public AsyncTransactionContext.AsyncComponentInvocation getAsyncBackendInfoFromTransactionCache(InvocationData invocationData) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    Object result = virtualCursor.getCurrentCache().getFromCache(ASYN_THREAD_CORRELATION_BACKEND_INFO);
    if (result == nullObject) {
      return null;
    }
    return (AsyncTransactionContext.AsyncComponentInvocation)result;
  }

  public void putAsyncBackendInfoToTransactionCache(InvocationData invocationData,
                                                     AsyncTransactionContext.AsyncComponentInvocation backendInfo) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    virtualCursor.getCurrentCache().putInCache(ASYN_THREAD_CORRELATION_BACKEND_INFO, backendInfo);
  }

  /**
   * Stores the sentinel rather than removing the key, so getAsyncBackendInfoFromTransactionCache
   * reports no backend afterwards.
   */
  public void clearAsyncBackendInfoToTransactionCache(InvocationData invocationData) {
    ITransactionCacheProvider virtualCursor = invocationData.getVirtualCursor();
    virtualCursor.getCurrentCache().putInCache(ASYN_THREAD_CORRELATION_BACKEND_INFO, nullObject);
  }

  /**
   * Static entry for probes; it does nothing until getInstance has created the stack.
   */
  public static void decorateComponentWithError(InvocationData data, String errMsg)
  {
    AsyncVirtualStack stack = instance.get();
    if (stack != null) {
      stack.decorateAsyncStackWithError(data, errMsg);
    }
  }

  /**
   * Both the frontend and the backend recorded on this thread are marked, so one error can produce
   * two snapshots.
   */
  public void decorateAsyncStackWithError(InvocationData invocationData, String errMsg) {

    AsyncTransactionContext.AsyncComponentInvocation info = getAsyncFrontendInfoFromTransactionCache(invocationData);
    if (info != null) {
      decorateComponentWithError(info, errMsg, invocationData.getWallClockTime());
    }

    info = getAsyncBackendInfoFromTransactionCache(invocationData);
    if (info != null) {
      decorateComponentWithError(info, errMsg, invocationData.getWallClockTime());
    }
  }

  /**
   * The message is stored on the instance before the component check, so it reaches the final
   * trace even when no metrics are updated.
   */
  public void decorateComponentWithError(AsyncTransactionContext.AsyncComponentInvocation info, String errMsg, long time) {
    AsyncComponentInstance instance = asyncComponentInstances.get(info.componentId);
    if (instance == null) {
      return;
    }

    instance.errorMessage = errMsg;
    AsyncComponent component = instance.component;

    if (component == null) {
      // TODO: report error.

      return;
    }

    instance.metricProvider.updateAsyncComponentMetricsAtError(component.metrics, time);
    createErrorSnapshot(instance, time);
  }

  /**
   * Static entry for the periodic checker; does nothing until the stack exists.
   */
  public static void runStallCheck(long stallThreshold, long transactionAbortThreshold)
  {
    AsyncVirtualStack stack = instance.get();
    if (stack != null) {
      stack.stallCheck(stallThreshold, transactionAbortThreshold);
    }
  }

  /**
   * Fields set in the constructor and read by every push, pop and check.
   */
  private final IAgent agent;
  private ConcurrentMapFactory factory = null;
  private final ConcurrentHighPerformanceLRUHashMap<String, AsyncComponent> asyncComponents;
  private final ConcurrentHighPerformanceLRUHashMap<Long, AsyncComponentInstance> asyncComponentInstances;

  /**
   * With now 10000, stall threshold 3000 and abort threshold 5000, an instance started at 4000 is
   * first reported as stalled and then aborted in the same pass; one started at 8000 is left
   * alone.
   */
  public void stallCheck(final long stallThreshold, final long transactionAbortThreshold) {
    final long nowInMillis = System.currentTimeMillis();
    final long stalledStart = nowInMillis - stallThreshold;
    final long abosrtStart = nowInMillis - transactionAbortThreshold;
    // Ids are removed only after the scan so the map is not changed while it is being iterated.
    final List<Long> abortedComponents = new ArrayList<Long>();

    asyncComponentInstances.iterateThrougEntries(new ICappedMap.IOperateOnEntry() {
      public void doOnEntry(Map.Entry entry) {
        Long id = (Long)entry.getKey();
        AsyncComponentInstance instance = (AsyncComponentInstance)entry.getValue();
        if (instance == null) {
          if (id != null) {
            // entry without an instance, drop it
            abortedComponents.add(id);
          }
          return;
        }

        if ((instance.startTime < stalledStart) && (!instance.stallReported)) {
          instance.stallReported = true;
          decorateComponentWithStall(instance, nowInMillis);
        }

        // A threshold of 0 or less turns aborting off, leaving only stall reports.
        if ((transactionAbortThreshold > 0)
            && (instance.startTime < abosrtStart)) {
          abortedComponents.add(id);

          instance.metricProvider.updateAsyncComponentMetricsAtAbort(instance.component.metrics, nowInMillis, instance.stallReported);

          instance.errorMessage = ABORTED_TRANSACTION;

          createErrorSnapshot(instance, nowInMillis);
        }
      }
    });

    // Once removed, a later pop for these ids finds nothing and sends no second trace.
    for (long id : abortedComponents) {
      asyncComponentInstances.remove(id);
    }
  }

  /**
   * Updates stall metrics and queues an error snapshot; the caller has already set stallReported,
   * so the snapshot says "Stalled Transaction".
   */
  public void decorateComponentWithStall(AsyncComponentInstance instance, long time) {

    AsyncComponent component = instance.component;
    if (component == null) {
      // TODO: report error.
      return;
    }

    instance.metricProvider.updateAsyncComponentMetricsAtStall(component.metrics, time);
    createErrorSnapshot(instance, time);
  }

  private static final String kAsyncComponentMapName = "AsyncComponentMap";
  private static final String kAsyncComponentInstanceMapName = "AsyncComponentInstanceMap";
  private static final String kAsyncTransactionTraceSupressEmptyFragments =
      "introscope.agent.async.transactiontrace.supress.empty";

  /**
   * Read by the suppression filter registered in the constructor; the configuration property can
   * change it at run time.
   */
  private static volatile boolean bSupressEmptyFragmentTracing = true;

  /**
   * Registers three hot boolean properties whose set methods write the static flags, so a change
   * takes effect on the next trace without restarting.
   */
  private static void defineConfigurationProperties(ConfigurationManager configManager,
                                                    Module module,
                                                    IModuleFeedbackChannel feedback,
                                                    IStringLocalizer localizer) {

    configManager.add(
        new BooleanConfigurationProperty(kAsyncTransactionTraceSupressEmptyFragments,
            // key
            Boolean.TRUE,                                   // default value
            null,                                            // existing property used as default
            feedback,                                        // feedback
            module,                                          // module
            localizer) {                                     // localizer
          public void set(Object value) {
            bSupressEmptyFragmentTracing = ((Boolean) value).booleanValue();
          }
        }
    );

    configManager.add(
        new BooleanConfigurationProperty(kFragmentsAsFrontendPropertyKey,
            // key
            Boolean.FALSE,                                   // default value
            null,                                            // existing property used as default
            feedback,                                        // feedback
            module,                                          // module
            localizer) {                                     // localizer
          public void set(Object value) {
            fragmentsAsFrontends = ((Boolean) value).booleanValue();
          }
        }
    );

    configManager.add(
        new BooleanConfigurationProperty(kFragmentsByFrontendPropertyKey,
            // key
            Boolean.TRUE,                                   // default value
            null,                                            // existing property used as default
            feedback,                                        // feedback
            module,                                          // module
            localizer) {                                     // localizer
          public void set(Object value) {
            fragmentsByFrontends = ((Boolean) value).booleanValue();
          }
        }
    );
  }

  private static final String kFragmentsByFrontendPropertyKey =
    "introscope.agent.async.fragments.by.frontend";

  /**
   * Returned by reportFragmentsByFrontend and set through its configuration property.
   */
  private static volatile boolean fragmentsByFrontends = false;

  private static final String kFragmentsAsFrontendPropertyKey =
    "introscope.agent.async.fragments.as.frontend";

  /**
   * When true, backend traces are wrapped under a frontend root and fragment names get the
   * "Frontends|" prefix.
   */
  private static volatile boolean fragmentsAsFrontends = false;

    /**
     * The type is compared case-insensitively with the two component constants; any other type, or
     * no record in the cache, only logs at debug level.
     */
    public void decorateComponentWithParam(InvocationData data, String name, String value, String type) {
        AsyncTransactionContext.AsyncComponentInvocation info = null;
        if (FRONTEND_COMPONENT.equalsIgnoreCase(type)) {
          info = getAsyncFrontendInfoFromTransactionCache(data);
        } else if (BACKEND_COMPONENT.equalsIgnoreCase(type)) {
          info = getAsyncBackendInfoFromTransactionCache(data);
        }
        if (info != null) {
          AsyncComponentInstance instance = asyncComponentInstances.get(info.componentId);
          if (instance == null) {
            if (feedback.isDebugEnabled(module)) {
              feedback.debug(module, "Failed to find correlated async component instance. " +
                data.getProbeInformation().getProbeIdentification().getProbeClassName() +
                "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName());
            }            
            return;
          }
          instance.putParameter(name, value);            
        } else if (feedback.isDebugEnabled(module)) {
          feedback.debug(module, "Failed to find correlated async component " + type + " info. " +
            data.getProbeInformation().getProbeIdentification().getProbeClassName() +
            "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName());
        }
    }

    
    /**
     * Looks up the same instance as decorateComponentWithParam and returns the stored value as
     * text, or null when the type, record, instance or parameter is missing.
     */
    public String getComponentDecoratedWithParam(InvocationData data, String name, String type) {
        AsyncTransactionContext.AsyncComponentInvocation info = null;
        if (FRONTEND_COMPONENT.equalsIgnoreCase(type)) {
          info = getAsyncFrontendInfoFromTransactionCache(data);
        } else if (BACKEND_COMPONENT.equalsIgnoreCase(type)) {
          info = getAsyncBackendInfoFromTransactionCache(data);
        }
        if (info != null) {
          AsyncComponentInstance instance = asyncComponentInstances.get(info.componentId);
          if (instance == null) {
            if (feedback.isDebugEnabled(module)) {
              feedback.debug(module, "Failed to find correlated async component instance. " +
                data.getProbeInformation().getProbeIdentification().getProbeClassName() +
                "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName());
            }            
            return null;
          }
          Object v = instance.getParameter(name);
          return (v != null) ? v.toString() : null;
        } else if (feedback.isDebugEnabled(module)) {
          feedback.debug(module, "Failed to find correlated async component " + type + " info. " +
            data.getProbeInformation().getProbeIdentification().getProbeClassName() +
            "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName());
        }
        return null;
    }

  public static boolean reportFragmentsByFrontend() {
     return fragmentsByFrontends;
  }

  public static boolean reportFragmentsAsFrontend() {
     return fragmentsAsFrontends;
  }


  /**
   * Strips the "Frontends|" prefix by length and prepends the rest, so "Frontends|Apps|Shop" with
   * "Work" gives "Apps|Shop|Work"; a null frontend returns the fragment name unchanged.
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
   * "Work" becomes "Frontends|Work" when fragments are reported as frontends, otherwise
   * "Fragments|Work".
   */
  public static String addFragmentPrefix(String fragmentName) {
    String prefix = reportFragmentsAsFrontend() ?
        "Frontends|" : "Fragments|";
    StringBuilder sb = new StringBuilder(prefix);
    return sb.append(fragmentName).toString();
  }
}
