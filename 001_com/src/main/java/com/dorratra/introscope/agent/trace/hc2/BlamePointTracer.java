/*
 * Turns traced method calls into blame-point transaction elements and keeps their response-time,
 * per-interval, concurrency, stall and error metrics, plus optional CPU, wait, block and
 * allocated-byte averages. The constructor resolves every tracer parameter once into final flags
 * and metric-name suffixes. On entry, ITracer_startTrace records the wall-clock start and passes
 * the tracer itself to submitToTransactionStructureOnStartTrace as the element provider.
 * getElementOnStartTrace builds the element and its metric repositories, and doOnStartTrace stores
 * it as the start cursor in the InvocationData slot for the tracer index and raises the
 * concurrency counter. On exit, getElementOnEndTrace and doOnEndTrace read that same slot, push
 * the elapsed time into the start element's repositories and lower the counter; the abort and
 * emergency paths only lower it.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.feature.ThreadMXBeanTimingFeature;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.ACrossCorrelationElement;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure4;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure5;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructureCAS2;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingController;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Serves as its own single tracer and as the provider of transaction elements and instances.
 * Subclasses change behaviour by overriding the protected hooks: getBlameStatus,
 * subscribeToDownstreamErrors/Stalls, getFilterEnablerBit, updateCustomMetricsIfAny and the
 * constructTransactionElement factory.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC implements
    ITracer,
    ITransactionElementProvider,
    ITransactionInstanceProvider,
    IFactoryLevelParameterCallback, ICacheableInvocationDataTracerFactory
{  
  /**
   * getIncreaser and getDecreaser ask UpdaterFactory again on every call. The static increaser and
   * decreaser fields near the end of the class were fetched once, when the class was loaded.
   */
  final static public IUpdater getIncreaser() { return UpdaterFactory.getIncreasingUpdater(); } 
  final static public IUpdater getDecreaser() { return UpdaterFactory.getDecreasingUpdater(); };
  /**
   * getUpdater returns the shared Updater, which adds each value into the gatherer.
   * getNonCombiningUpdater returns the shared NonCombiningUpdater, which overwrites the value, so
   * the last write wins.
   */
  final static public IUpdater getUpdater() { return updater; }
  final static public IUpdater getNonCombiningUpdater() { return ncupdater; }
 
  /**
   * Every flag the trace paths use is final and set here, so a parameter change only takes effect
   * on a new tracer instance. The reentrancy level defaults to ReentrancyLevel.kNone when no
   * parameter overrides it.
   */
  public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    
     fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone); 
    fShouldForceStandardBlameMetrics = resolveForceStandardMetricsToExistProperty();
    fShouldComputeMetrics = resolveComputeMetricsProperty();
    fShouldDoStalls = calculateBooleanParameter(kShouldDoStallsKey, true); 
    shouldCollectAllocatedBytes = calculateMethodInstanceLevel(ALLOCATEDBYTES_KEY, ALLOCATEDBYTES_METHODNAME_KEY);
    shouldCollectorCpuTiming    = calculateMethodInstanceLevel(CPUTIMING_KEY, CPUTIMING_METHODNAME_KEY);
    fShouldUseSharedSleep = resolveUseSharedSleepProperty();  
    fShouldUseSynchronized = resolveUseSynchronizedProperty();
    // When the generatedebugmetric parameter is true, sustainability counters are switched on for
    // this tracer. Otherwise the tracer follows the global WilyTransactionStructure default.
    kGenerateSustainabilityMetrics = resolveGenerateDebugMetrics() ? true : WilyTransactionStructure.fGenerateSustainabilityMetrics;
    this.kGenerateTransactionElement = calculateBooleanParameter(kGenerateTransactionElementKey, true);
    kGenerateBusinessTransactionMetrics = resolveGenerateBusinessTransactionMetricsProperty();
    kGenerateContextualMetrics = calculateBooleanParameter(kGenerateContextualMetricsKey, WilyTransactionStructure.fGenerateContextualMetrics);
    // The numberofstripes parameter wins when it is present. Without it, the stripe count is the
    // global default when high concurrency is suggested, and 1 otherwise. The count is later
    // handed to the striped repositories built in constructTransactionElement.
    fNumberOfStripes = calculateIntegerParameter(kNumberOfStripesKey, WilyTransactionStructure.fSuggestHighConcurrency ? 
                                                                                WilyTransactionStructure.fDefaultNumberOfStripes : 1);
    
    fHasContextualMetrics = calculateBooleanParameter(kHasContextualMetricsKey, false);
    fMaxStructurePathLength = WilyTransactionStructure.fTransactionStructureMetricsMaxLength;
    fShouldUseCAS = resolveUseCASProperty(); 
     sustainabilityService = SustainabilityService.getSustainabilityServiceInstance();
    // The business-definition support is loaded by class name through the tracer administrator. If
    // loading throws, the error is logged as a warning and again verbosely with the throwable, and
    // fBizDefSupport stays null. Every later use of it checks for null.
    try
    {
      this.fBizDefSupport = (IBizDefSupportBean) (getAgent().IAgent_getTracerAdministrator().loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance());
    }
    catch( Throwable t)
    {
     agent.IAgent_getModuleFeedback().warn( kBlamePointTracer,  "Tracer failed initialization");
     agent.IAgent_getModuleFeedback().verbose( kBlamePointTracer, "Tracer failed initialization", t );
    }
    // Each metric suffix is a colon plus the attribute text. An optional parameter replaces it
    // only in the get*MetricName methods. For example, responsetimemetric=Latency yields
    // ":Latency" there, while the one-argument get*DataAccumulator methods keep the unrenamed
    // suffix.
    this.responseTimeAttrSuffix = ":" + kResponseTimeAttr;
    String label = getParameter("responsetimemetric");
    if(label != null)
      this.renamedResponseTimeAttrSuffix = ":" + label;
     
    this.perIntervalAttrSuffix = ":" + kPerIntervalAttr;
    label = getParameter("perintervalmetric");
    if(label != null)
      this.renamedPerIntervalAttrSuffix = ":" + label;
     
    this.concurrentAttrSuffix = ":" + kConcurrentAttr;
    label = getParameter("concurrentmetric");
    if(label != null)
      this.renamedConcurrentAttrSuffix = ":" + label;
    
    this.stallsAttrSuffix = ":" + kStallAttr;
    // For stalls and errors, the lookup key is the attribute text itself ("Stall Count" and
    // "Errors Per Interval"), not a lowercase key like the other three renames.
    label = getParameter(kStallAttr);
    if(label != null)
      this.renamedStallsAttrSuffix = ":" + label;
     
    this.errorsAttrSuffix = ":" + kErrorsAttr;
    label = getParameter(kErrorsAttr);
    if(label != null)
      this.renamedErrorsAttrSuffix = ":" + label;
    // new Boolean(String) is true only for the text "true", ignoring case. A missing parameter
    // (null) gives false, so EJB context handling is off unless it is asked for explicitly.
    this.fShouldManageEJBContext = new Boolean(getParameter("manageejbcontext"));    
    
    // The ThreadMXBean is loaded from every constructor, before any start trace can ask
    // ThreadMXBeanTimingFeature for start data points.
    ThreadMXBeanTimingFeature.loadThreadMXBean(agent);
  }
  protected boolean resolveGenerateBusinessTransactionMetricsProperty()
  {
    // Business transaction metrics default to on only for FrontendTracer and BackendTracer
    // subclasses. The generatebusinesstransactionmetrics parameter overrides that default either
    // way.
    return calculateBooleanParameter(kGenerateBusinessTransactionMetricsKey, this instanceof FrontendTracer || this instanceof BackendTracer);
  }
  final protected boolean resolveForceStandardMetricsToExistProperty()
  {
    // Boundary blame is assumed when the agent has no properties or no introscope.agent.blame.type
    // property. In that case the result stays true whatever the parameter says.
    boolean shouldForce = true;
    boolean useBoundaryBlame = true;
    IndexedProperties props = getAgent().IAgent_getIndexedProperties();
    if(props != null)
    {
      String blameType = props.getProperty("introscope.agent.blame.type");
      if(blameType != null)
        useBoundaryBlame = blameType.equalsIgnoreCase("boundary");
    }
    
    // Only a non-boundary blame type reads forcestandardmetrics (default true). For example,
    // blame.type=standard with forcestandardmetrics=false turns off stall and error metrics.
    if(! useBoundaryBlame)
      shouldForce = calculateBooleanParameter(kForceStandardBlameMetricsKey, true);
      
    return shouldForce;
  }
  
  final protected boolean resolveComputeMetricsProperty()
  {
    return calculateBooleanParameter(BlamePointTracer.kShouldComputeMetricsKey, true);
  }
  
  final protected boolean resolveUseSharedSleepProperty()
  {
    return calculateBooleanParameter(BlamePointTracer.kShouldUseSharedSleepKey, false);
  }
  
  final protected boolean resolveUseSynchronizedProperty()
  {
    // getWilyTransactionStructureInstance is called before the static fSuggestSynchronizedProperty
    // is read as the default, so any setup that call performs has already happened.
    getWilyTransactionStructureInstance();
    return calculateBooleanParameter(BlamePointTracer.kShouldUseSynchronizedKey, WilyTransactionStructure.fSuggestSynchronizedProperty);
  }
  protected final boolean resolveGenerateDebugMetrics()
  {
    return calculateBooleanParameter(BlamePointTracer.kGenerateDebugMetric, false);
  }
  protected final boolean resolveUseCASProperty()
  {
    return calculateBooleanParameter(BlamePointTracer.kShouldUseCASKey, false);
  }
  
  
  public void IFactoryLevelParameterCallback_addParameters(Map parameters) {
    // Adds descriptive labels to the parameters map. Declaring Class is added only when it differs
    // from the map's existing "Class" entry. Is dynamic and Is temporary are always written, with
    // "false" when the parameter is absent; the other labels appear only when set.
    String declaringClassName = getParameter("declaringClass");
    if (declaringClassName != null && !declaringClassName.equals(parameters.get("Class"))) {
      parameters.put("Declaring Class",declaringClassName);
    }
    String groupName = getParameter("groupName");
    if (groupName != null) {
      parameters.put("Group Name",groupName);
    }
    String tracerName = getParameter("tracerName");
    if (tracerName != null) {
      parameters.put("Tracer Name",tracerName);
    }
    String labelName = getParameter("label");
    if (labelName != null) {
      parameters.put("Label",labelName);
    }
    String isDynamic = getParameter("dynamic");
    if (isDynamic != null) {
      parameters.put("Is dynamic", isDynamic);
    } else {
      parameters.put("Is dynamic", "false");
    }
    String isTransitory = getParameter("temporary");
    if (isTransitory != null) {
      parameters.put("Is temporary", isTransitory);
    } else {
      parameters.put("Is temporary", "false");
    }
    String callingClassName = getParameter("callingClass");
    if (callingClassName != null) {
      parameters.put("Calling Class",callingClassName);
    }
    String callingMethodName = getParameter("callingMethod");
    if (callingMethodName != null) {
      parameters.put("Calling Method",callingMethodName);
    }
  }
  

  protected String getFrontendNameForComponent(String rootName) {
    // Prefixes the root name with "Frontends|Apps|"; for example, "Shop" becomes
    // "Frontends|Apps|Shop".
    return kAppsMetricGroupPrefix + rootName;
  }
  
  protected void checkTrivialAsynchFragment( InvocationData data )
  {
    // A fragment that reaches a blame point is marked non-trivial. When there is no collection
    // status (null), there is nothing to mark.
    TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
    if(tcs != null)
      tcs.isTrivialAsynchFragment=false;
  }
  
  @Override
  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    // The start work runs first, and the trivial-fragment flag is cleared only afterwards.
    doStartBlamePointTrace(tracerIndex, data);
    checkTrivialAsynchFragment(data);
  }
  
  protected void doStartBlamePointTrace( int tracerIndex, InvocationData data )
  {
    // The wall-clock start stored here is what doOnStartTrace and doOnEndTrace later read as
    // startTime. The thread is recorded only if none was set before.
    data.storeWallClockStartTime();
    if (data.getMyThread() == null) {
      data.setMyThread(Thread.currentThread());
    }
    
    // A business transaction is resolved only for servlet or ASP invocations, only when
    // business-definition support loaded, and only while the virtual stack has no front boundary
    // yet. Once it is found, it is kept in the transaction cache for
    // addBusinessTransactionMetrics.
    if( (data.hasServletSupport() || data.hasASPSupport()) && fBizDefSupport != null )
    {
      if( VirtualStack.staticHasFrontBoundary() == false )
      {
        IBizTrx bizTrx = fBizDefSupport.getBusinessTransactionComponent(data, true);
        TransactionCache cache = getTransactionCache(data);
        cache.setBizTrx(bizTrx);
      }
    }
    // Passes this tracer as the element provider. The callbacks getElementOnStartTrace and
    // doOnStartTrace in this class are what build and record the start element.
    submitToTransactionStructureOnStartTrace( tracerIndex, data, this );
    // Sets the EJB tracing context after the element is submitted. ITracer_finishTrace clears it
    // after the end submission, so the two calls are paired per invocation.
    if( fShouldManageEJBContext )
      getComponentTracer().setInEJBTracingContext();
  }
  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    submitToTransactionStructureOnEndTrace(tracerIndex, data, this);
    if ( fShouldManageEJBContext ) {
      getComponentTracer().clearInEJBTracingContext();
    }
  }
  
  /***********************************
   * METRIC METHODS
   */
  
  final protected IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component, String suffix)
  {
    // Each accumulator key is the component plus a suffix, for example "Servlets|Login:Average
    // Response Time (ms)". The one-argument forms always use the default suffixes set in the
    // constructor, even when a rename parameter exists.
    return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator( component + suffix );
  }
  
  final protected IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component)
  {
    return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator( component + responseTimeAttrSuffix );
  }
  
  final protected ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component, String suffix)
  {
    return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( component + suffix );
  }
  
  final protected ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component)
  {
    return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( component + perIntervalAttrSuffix );
  }
  
  final protected ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component, String suffix)
  {
    return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( component + suffix);
  }
  
  final protected ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component)
  {
    return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( component + errorsAttrSuffix);
  }
  
  final protected IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component, String suffix)
  {
    return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator( component + suffix );
  }
  
  final protected IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component)
  {
    return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator( component + this.concurrentAttrSuffix );
  }
  
  
  final protected IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component, String suffix)
  {
    // Stalls use an aggregating fluctuating counter, while concurrent invocations use a plain
    // fluctuating counter.
    return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator( component + suffix );
  }
  
  final protected IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component)
  {
    return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(component + stallsAttrSuffix);
  }
  
  protected String getTimerMetricName(String component)
  {
    // Prefers the renamed suffix when its parameter was given. For example, component
    // "Servlets|Login" with no rename gives "Servlets|Login:Average Response Time (ms)".
    if(this.renamedResponseTimeAttrSuffix == null)
      return component + responseTimeAttrSuffix;
    else
      return component + renamedResponseTimeAttrSuffix;
  }
  
  protected String getPerIntervalMetricName(String component)
  {
    if(this.renamedPerIntervalAttrSuffix == null)
      return component + perIntervalAttrSuffix;
    else
      return component + this.renamedPerIntervalAttrSuffix;
  }
  
  protected String getConcurrentInvocationMetricName(String component)
  {
    if(this.renamedConcurrentAttrSuffix == null)
      return component + this.concurrentAttrSuffix;
    else
      return component + this.renamedConcurrentAttrSuffix;
  }
  
  protected String getErrorsMetricName(String component)
  {
    if(this.renamedErrorsAttrSuffix == null)
      return component + errorsAttrSuffix;
    else
      return component + this.renamedErrorsAttrSuffix;
  }
  
  protected String getStallsMetricName(String component)
  {
    if(this.renamedStallsAttrSuffix == null)
      return component + stallsAttrSuffix;
    else
      return component + renamedStallsAttrSuffix;
  }
  
  /**
   * creations of metrics
   */
  protected AgentMetric[] createTimerMetric( String formattedMetricName )
  {
    // Each create method asks RepositoryFactory for a single metric of a fixed type. The message
    // text is what gets reported when the name is invalid. The one-element array is the form that
    // AAgentMetricArray keys and WilyTransactionElement.addMetric take.
    int metricType = 1025;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createPerIntervalMetric( String formattedMetricName )
  {
    // Per-interval and errors metrics pass the same type value, so they differ only by name.
    int metricType = 8194;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createConcurrentInvocationMetric( String formattedMetricName )
  {
    int metricType = 257;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createErrorsMetric( String formattedMetricName )
  {
    int metricType = 8194;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createStallsMetric( String formattedMetricName )
  {
    int metricType = 385;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createAdditionalTimerMetric( String formattedMetricName )
  {
    // The Additional variants pass the same type values and messages as their standard
    // counterparts. The usesametype choice in createAdditionalMetrics therefore only decides which
    // of these overridable methods is called.
    int metricType = 1025;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createAdditionalPerIntervalMetric( String formattedMetricName )
  {
    int metricType = 8194;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createAdditionalConcurrentInvocationMetric( String formattedMetricName )
  {
    int metricType = 257;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createAdditionalErrorsMetric( String formattedMetricName )
  {
    int metricType = 8194;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createAdditionalStallsMetric( String formattedMetricName )
  {
    int metricType = 385;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createDefaultBackendTimerMetric ( String formattedMetricName )
  {
    // The default backend variants use type values of their own, different from the standard ones,
    // while keeping the same invalid-name messages.
    int metricType = 536871937;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createDefaultBackendPerIntervalMetric ( String formattedMetricName )
  {
    int metricType = 536879106;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createDefaultBackendConcurrentInvocationMetric ( String formattedMetricName )
  {
    int metricType = 536871169;
    AgentMetric metric  = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createDefaultBackendErrorsMetric ( String formattedMetricName )
  {
    int metricType = 536879106;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createDefaultBackendStallsMetric ( String formattedMetricName )
  {
    int metricType = 536871297;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    // The level was fixed in the constructor, with ReentrancyLevel.kNone as the default.
    return fReentrancyLevel;
  }
  
  public boolean ITracerFactory_isShutoff() {
    // This tracer reports that it is not shut off, whatever its configuration.
    return false;
  }
  
   
  public boolean shouldForceStandardBlameMetrics() 
  { 
    return fShouldForceStandardBlameMetrics;
  }
  protected boolean hasContextualMetrics()
  {
    return fHasContextualMetrics;
  }
  public ITransactionElement getElement( Object key, ITransactionElement parent) {
    return getElementOnStartTrace(key, 0, null, parent);
  }
  

  
  public ITransactionElement getElementOnStartTrace( Object key, int tracerIndex, IStackElement elementData, ITransactionElement parent) 
  {
    // The component name is cached in the InvocationData slot for this tracer index.
    // getComponentName runs only the first time for a slot, and later calls reuse the stored name.
    InvocationData data = (InvocationData) elementData;
    String metricName = data.getComponentNameAt( tracerIndex );
    if( metricName == null )
    {
      metricName = getComponentName(data);
      data.setComponentNameAt( metricName, tracerIndex );
    }

    // The previous blame point becomes the new element's link to its nearest start-trace ancestor.
    IBlameTransactionElement previous = getPreviousBlamePoint( parent );
    WilyTransactionElement result = constructTransactionElement(key, metricName,
        getBlameStatus(), true, parent, previous, null, data.getProbeInformation());
    // Additional metrics are attached before the business and contextual ones. All of them add to
    // the repositories that constructTransactionElement just created.
    createAdditionalMetrics( tracerIndex, data, result, previous );
    // FrontendTracer adds business metrics only when the cache has no frontend yet. It first
    // creates a business transaction from the component name when the data carries none.
    // BackendTracer adds them only when the cache has no backend and backend metrics are on. Any
    // other tracer adds them whenever the feature is enabled.
    if( this.kGenerateBusinessTransactionMetrics )
    {
      boolean addBtMetrics = true;
      TransactionCache cache = getTransactionCache(data);
      if( this instanceof FrontendTracer )
      {
        if( cache.getFrontend() == null )
        {
          IBizTrx bt = (IBizTrx) data.get( "BusinessTrxData" );
          if( bt == null && fBizDefSupport != null )
          {
            bt= fBizDefSupport.createFirstFrontendBusinessTransaction(metricName, data);
            if (bt != null) {
              cache.setBizTrx(bt);
            }
          } 
        }
        else
          addBtMetrics = false;
      }
      if( this instanceof BackendTracer )
      {
        if( cache.getBackend() == null && fBizDefSupport != null && fBizDefSupport.isBackendMetricsOn() == true )
        {
          // backend business transaction metrics are kept
        }
        else
          addBtMetrics = false;
      }
      if( addBtMetrics )
        addBusinessTransactionMetrics( data, result);
    }
    
    // A sustainability counter is written only when the tracer flag is set, the service exists and
    // the service reports the metrics as enabled.
    if (kGenerateSustainabilityMetrics && sustainabilityService != null && sustainabilityService.isSustainabilityMetricsEnabled()) {
      generateSustainabilityCounter(key, result);
    }

    if( kGenerateContextualMetrics )
      createContextualMetrics( tracerIndex, data, result, previous );
    result.setAgentFeatureIndicant(getAgentComponent());
    return result;
  }
  protected WilyTransactionElement constructTransactionElement(Object key, String metricName,
      int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation) {


    IRepository concurrentSds = null;
    IRepository timerSds = null;
    IRepository stallSds = null;
    IRepository errorsSds = null;
    IRepository perIntervalSds = null;
    Map metrics = null;
    
    IRepository cpuUserTimerSds = null;
    IRepository cpuSystemTimerSds = null;
    IRepository cpuWaitTimerSds = null;
    IRepository cpuBlockTimerSds = null;
    IRepository allocatedMemoryByteSds = null;
    
    boolean collectCPUTimingMetrics = false;
    
    // When fShouldComputeMetrics is false, every repository and the metrics map stay null, and the
    // element is built without metric storage.
    if( fShouldComputeMetrics )
    {
      getWilyTransactionStructureInstance();
      
      // With contextual metrics on, each metric except concurrency is kept in the element's own
      // map. Otherwise it is put into the global gatherer, and the repository that call returns is
      // used in place of the one built here.
      boolean hasContextualMetricss = computeHasContextualMetrics();
      if( hasContextualMetricss)
        metrics = new HashMap(4);
        
      List metricsForGrouping = new ArrayList(4);
          
      // The concurrency metric always goes to the global gatherer and never into the contextual
      // map, even when contextual metrics are on.
      AgentMetric[] concurrentMetric = createConcurrentInvocationMetric( getConcurrentInvocationMetricName(metricName) );
      concurrentSds = this.getSharedRepositoryNoSharedStructure( false );
      concurrentSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(concurrentMetric), concurrentSds );
      metricsForGrouping.add(concurrentMetric[0]);
      
      

      AgentMetric[] timerMetric = createTimerMetric( getTimerMetricName(metricName) );
      // Response time uses the average gatherer wrapper, which is consumed on read and striped by
      // fNumberOfStripes.
      timerSds = getSharedRepository( AverageMetricGathererWrapper.getFactory( true ), this.fNumberOfStripes );
      if( hasContextualMetricss )
        metrics.put( timerSds, timerMetric );
      else
        timerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(timerMetric), timerSds );
      metricsForGrouping.add(timerMetric[0]);
      
      AgentMetric[] perIntervalMetric = createPerIntervalMetric( getPerIntervalMetricName(metricName) );
      // Per-interval and errors counts pass true for shouldBeConsumedOnRead. Concurrency and
      // stalls pass false to the unstriped repository.
      perIntervalSds = this.getSharedRepository( true, this.fNumberOfStripes );
      if( hasContextualMetricss )
        metrics.put( perIntervalSds, perIntervalMetric );
      else
        perIntervalSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(perIntervalMetric), perIntervalSds );
      metricsForGrouping.add(perIntervalMetric[0]);
      
      // Without forced standard metrics, the stall and error repositories stay null, so no stall
      // or error values are stored for this element.
      if( shouldForceStandardBlameMetrics() )
      {
        AgentMetric[] stallMetric = createStallsMetric( getStallsMetricName(metricName) );
        stallSds = this.getSharedRepositoryNoSharedStructure( false );
        if( hasContextualMetricss )
          metrics.put( stallSds, stallMetric );
        else
          stallSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(stallMetric), stallSds );
        metricsForGrouping.add(stallMetric[0]);
        
        AgentMetric[] errorMetric = createErrorsMetric( getErrorsMetricName(metricName) );
        errorsSds = this.getSharedRepository( true, this.fNumberOfStripes );
        if( hasContextualMetricss )
          metrics.put( errorsSds, errorMetric );
        else
          errorsSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(errorMetric), errorsSds );
        metricsForGrouping.add(errorMetric[0]);
      }
      else
        stallSds = errorsSds = null;
      
      // CPU metric names are the component plus fixed text; for example, "Servlets|Login" gives
      // "Servlets|Login:Average User CPU Time (ms)".
      if (shouldCollectCPUTimingMetrics()) {
        collectCPUTimingMetrics = true;
        
        AgentMetric[] cpuUserTimerMetric = createLongTypeMetric( metricName + ":Average User CPU Time (ms)" );
        cpuUserTimerSds = getSharedRepository( AverageMetricGathererWrapper.getFactory( true ), this.fNumberOfStripes );
        if( hasContextualMetricss )
          metrics.put( cpuUserTimerSds, cpuUserTimerMetric );
        else
          cpuUserTimerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(cpuUserTimerMetric), cpuUserTimerSds );
        metricsForGrouping.add(cpuUserTimerMetric[0]);
        
        // System CPU time is skipped when the feature's platform flag is set.
        if (!ThreadMXBeanTimingFeature.isIBMLinuxFlag) {
          AgentMetric[] cpuSystemTimerMetric = createLongTypeMetric( metricName + ":Average System CPU Time (ms)" );
          cpuSystemTimerSds = getSharedRepository( AverageMetricGathererWrapper.getFactory( true ), this.fNumberOfStripes );
          if( hasContextualMetricss )
            metrics.put( cpuSystemTimerSds, cpuSystemTimerMetric );
          else
            cpuSystemTimerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(cpuSystemTimerMetric), cpuSystemTimerSds );
          metricsForGrouping.add(cpuSystemTimerMetric[0]);
        }
        
        // Wait and block averages are created only when contention breakdown is enabled, and then
        // as a pair.
        if (ThreadMXBeanTimingFeature.isMethodTimeBreakdownContentionEnabled) {
          AgentMetric[] cpuWaitTimerMetric = createLongTypeMetric( metricName + ":Average Wait Time (ms)" );
          cpuWaitTimerSds = getSharedRepository( AverageMetricGathererWrapper.getFactory( true ), this.fNumberOfStripes );
          if( hasContextualMetricss )
            metrics.put( cpuWaitTimerSds, cpuWaitTimerMetric );
          else
            cpuWaitTimerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(cpuWaitTimerMetric), cpuWaitTimerSds );
          metricsForGrouping.add(cpuWaitTimerMetric[0]);
          
          AgentMetric[] cpuBlockTimerMetric = createLongTypeMetric( metricName + ":Average Block Time (ms)" );
          cpuBlockTimerSds = getSharedRepository( AverageMetricGathererWrapper.getFactory( true ), this.fNumberOfStripes );
          if( hasContextualMetricss )
            metrics.put( cpuBlockTimerSds, cpuBlockTimerMetric );
          else
            cpuBlockTimerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(cpuBlockTimerMetric), cpuBlockTimerSds );
          metricsForGrouping.add(cpuBlockTimerMetric[0]);
          
        }
      }
      
      if (shouldCollectAllocatedMemoryMetric()) {
        // This sets the same flag as CPU timing, so collecting only allocated bytes still produces
        // a CPUTimingTransactionElement.
        collectCPUTimingMetrics = true;
        
        AgentMetric[] allocatedMemoryByteMetric = createLongTypeMetric( metricName + ":Average Bytes Allocated");
        allocatedMemoryByteSds = getSharedRepository(AverageMetricGathererWrapper.getFactory( true ), this.fNumberOfStripes);
        if( hasContextualMetricss )
          metrics.put( allocatedMemoryByteSds, allocatedMemoryByteMetric );
        else
          allocatedMemoryByteSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(allocatedMemoryByteMetric), allocatedMemoryByteSds);
        metricsForGrouping.add(allocatedMemoryByteMetric[0]);
      }  
      // All metrics created above are registered as one group under the component name.
      getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup( metricName, metricsForGrouping);
    }
    
    WilyTransactionElement result;
    // A CPUTimingTransactionElement carries the extra CPU and memory repositories, and any of them
    // may be null. Otherwise the overridable factory below builds the element, so a subclass can
    // return its own element type.
    if ( collectCPUTimingMetrics ) { 
      result = new CPUTimingTransactionElement( key, metricName, 
          getBlameStatus(), isStartTrace, parent, previous, start, metrics, timerSds, perIntervalSds,
          concurrentSds, errorsSds, stallSds, probeInformation, subscribeToDownstreamErrors(),
          subscribeToDownstreamStalls(), this.getFilterEnablerBit(),
          cpuUserTimerSds, cpuSystemTimerSds, cpuWaitTimerSds, cpuBlockTimerSds,
          allocatedMemoryByteSds 
       );  
    } else { 
      result = constructTransactionElement(key, metricName,
          getBlameStatus(), isStartTrace, parent,
          previous, start, metrics, timerSds,
          perIntervalSds, concurrentSds, errorsSds,
          stallSds, probeInformation, subscribeToDownstreamErrors(),
          subscribeToDownstreamStalls(), this.getFilterEnablerBit());
    }
    return result;
  }
  

  private boolean shouldCollectCPUTimingMetrics() {
    // All three must hold: the tracer's cputiming setting and both global breakdown and CPU metric
    // switches.
    return (shouldCollectorCpuTiming && ThreadMXBeanTimingFeature.isMethodTimeBreakdownEnabled && ThreadMXBeanTimingFeature.isCPUMetricEnabled);
  }
  
  private boolean shouldCollectAllocatedMemoryMetric ( ) {
    // The tracer's allocatedbytes setting and the global allocated-memory switch must both be on.
    return ( shouldCollectAllocatedBytes && ThreadMXBeanTimingFeature.allocatedMemoryEnabled );
  }
  
  protected WilyTransactionElement constructTransactionElement(Object key, String componentName,
      int blameStatus, boolean isStartTrace, ITransactionElement parent,
      IBlameTransactionElement previous, IBlameTransactionElement start,
      Map agentMetrics, IRepository fTimerDataStructure,
      IRepository fPerIntervalDataStructure, IRepository fConcurrentInvocationDataStructure,
      IRepository fErrorsDataStructure, IRepository fStallsDataStructure, ProbeInformation probeInformation,
      boolean isSubscribedForDownstreamErrors, boolean isSubscribedForDownstreamStalls, long filterEnablerBit)
  {
    // This is the overridable element factory that both the start path and subclasses use. It
    // passes every argument through unchanged.
    return new WilyTransactionElement( key, componentName, 
        blameStatus, isStartTrace, parent, previous, start, 
        agentMetrics, fTimerDataStructure, fPerIntervalDataStructure, fConcurrentInvocationDataStructure, 
        fErrorsDataStructure, fStallsDataStructure, probeInformation, isSubscribedForDownstreamErrors, 
        isSubscribedForDownstreamStalls, filterEnablerBit);
  }
  
  
  private void generateSustainabilityCounter(Object key, WilyTransactionElement result) {
    // Builds a counter name from the element's structure path and its key, and increments it by
    // one each time an element is built. The counter is not decreased in this class.
    String safeMetricName = getContectualSafePath(result);
    String keyString = null;
    // An array key becomes its list form: Object[]{"a","b"} gives "[a, b]", which the cleaning
    // below turns into "[a_ b]". A null key uses the fixed "Error_Sustainability" label.
    if (key != null) {
      //if key is an array, it appears as a comma-delimited list
      if (key instanceof Object[]) {
        keyString = Arrays.asList((Object[]) key).toString(); 
      } else {
        keyString = key.toString();
      }
    } else {
      keyString = "Error_Sustainability"; //the key is null, this is unusual but not worth crashing over.
    }
          
    //we need to clean the key as well since it end up as part of the metric name
    String safeKeyString = keyString.replace(",", "_").replace("|", "_").replace("-->", "|").
                                     replace(":", "_").replace(";", "_").replace("?", "(QM)");
    
    // After cleaning, the key is joined to the path with a colon. For example, path
    // "...Structure|Shop" and key "A-->B|C" give "...Structure|Shop:A|B_C", because existing pipes
    // become underscores before arrows become pipes.
    IIntegerFluctuatingCounterDataAccumulator accumulator = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(safeMetricName + ":" + safeKeyString);
    accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
  }
  
  private String getContectualSafePath(WilyTransactionElement result) {
    StringBuilder iTKOMetric = new StringBuilder();
    // The parent chain is pushed leaf first and popped root first, so the path reads from the root
    // down to this element.
    Stack stack = new Stack();
    ITransactionElement leaf = result;
    while (leaf != null) {
      stack.push(leaf);
      leaf = leaf.getParent();
    }  
    while (!stack.isEmpty()) {
      leaf = (ITransactionElement) stack.pop();
      
      /* 
       * A WilyTransactionElement may not have a component name that matches the internal internal method name.
       * Using a general way of resolving this to a value. 
       */
      if (leaf instanceof WilyTransactionElement) { 
        // A WilyTransactionElement contributes its blame name and an IStringRepresentable its
        // string form. Any other element adds nothing to the path.
        iTKOMetric.append("<ReplaceWithPipe>").append(((WilyTransactionElement) leaf).getBlameName());
      } else if (leaf instanceof IStringRepresentable) {
        iTKOMetric.append("<ReplaceWithPipe>").append(((IStringRepresentable) leaf).getStringRepresentation());
      }
    }
    // The placeholder is turned into a pipe only after the real pipes in the names have become
    // underscores, so only element boundaries separate path segments. For example,
    // "<ReplaceWithPipe>Frontends|Apps|Shop<ReplaceWithPipe>Login" becomes
    // "|Frontends_Apps_Shop|Login".
    String safeMetricName = iTKOMetric.toString().replace(",", "_").replace("|", "_").replace("<ReplaceWithPipe>", "|").replace(":", "_").replace(";", "_").replace("?", "(QM)");
    safeMetricName = "Agent Stats|Sustainability|Structure" + safeMetricName;
    boolean replaced = false;
    
    // trim whole path segments until the name fits
    while (safeMetricName.length() > fMaxStructurePathLength) {
      safeMetricName = safeMetricName.substring(0, safeMetricName.lastIndexOf('|'));
      replaced = true;
    }
    if (replaced) {
      safeMetricName = safeMetricName + "...";
    } 
    return safeMetricName;
  }
  
  protected boolean computeHasContextualMetrics() {
    // Contextual metrics are forced by the hascontextualmetrics parameter or by business
    // transaction metrics, since both attach extra names to the element's repositories. Otherwise
    // they are on exactly when the inherited fShouldUseSharedMetrics is false.
    boolean forceHasContextualMetrics = hasContextualMetrics() || kGenerateBusinessTransactionMetrics;
    if( forceHasContextualMetrics )
      return true;
    else
      return fShouldUseSharedMetrics == false;
  }
  
  protected long getFilterEnablerBit()
  {
    // Long.MAX_VALUE sets every bit except the sign bit.
    return Long.MAX_VALUE;
  }
  protected boolean subscribeToDownstreamErrors()
  {
    // By default, elements from this tracer do not subscribe to downstream errors or stalls.
    // Subclasses return true to take them.
    return false;
  }
  
  protected boolean subscribeToDownstreamStalls()
  {
    return false;
  }
  
  public static IBlameTransactionElement getPreviousBlamePoint(ITransactionElement parent) {
    // A null parent, or a parent of any other type, yields no previous blame point.
    IBlameTransactionElement previous = null;
    ITransactionElement wElement = parent;
    if (wElement != null)
    {
      if (wElement instanceof WilyTransactionElement) {
        WilyTransactionElement wte = (WilyTransactionElement)wElement;
        
        // From an end element, the loop jumps to its start element and then to that element's
        // parent, repeating until it reaches a start-trace element.
        while (!wte.isStartTrace() ) {
          wte = (WilyTransactionElement)wte.getStartTraceBlamePoint();
          wte = (WilyTransactionElement)wte.getParent();
        }
       
        
        previous = wte;
      }
      else if (wElement instanceof BlameTransactionElement) {
        // A BlameTransactionElement already knows its previous blame point. A cross-correlation
        // element counts only through a parent that is itself a blame element.
        previous =  ((BlameTransactionElement)wElement).getPreviousBlamePoint();
      }
      else if (wElement instanceof ACrossCorrelationElement) {
        ITransactionElement superParent = ((ACrossCorrelationElement)wElement).getParent();
        if ((superParent != null) && (((superParent instanceof IBlameTransactionElement)))) {
          previous = (IBlameTransactionElement) superParent;
        }
      }
    }
    return previous;
  }
  
  protected String getAppMapName( Object key, InvocationData data, int tracerIndex, String fallBack )
  {
    // Both return the name cached in the slot by getElementOnStartTrace or doOnStartTrace. It is
    // null when neither has filled the slot yet.
    return data.getComponentNameAt( tracerIndex );
  }
  
  protected String getBTCName( Object key, InvocationData data, int tracerIndex, String fallBack )
  {
    return data.getComponentNameAt( tracerIndex );
  }
  
  protected IRepository getSharedRepository( boolean shouldBeConsumedOnRead, int numberOfStripes )
  {
    // Checked in order: shared sleep first, then CAS, then the striped SharedDataStructure4. The
    // stripe count matters only in the last case, and usesynchronized is not consulted here.
    if( this.fShouldUseSharedSleep )
      return new SharedDataStructure(CountMetricGathererWrapper.getFactory( shouldBeConsumedOnRead ).getSharedElementInstance());    
    if( fShouldUseCAS)
    {
      AtomicCountMetricGathererWrapper wrapper = new AtomicCountMetricGathererWrapper(shouldBeConsumedOnRead);
      return new SharedDataStructureCAS2(wrapper);
    }
   
    return new SharedDataStructure4( CountMetricGathererWrapper.getFactory( shouldBeConsumedOnRead), numberOfStripes );
  }
  
  protected IRepository getSharedRepository( ISharedElement wrapper, int numberOfStripes)
  {
    // With a ready-made wrapper, only shared sleep or the striped structure can be chosen; the CAS
    // and synchronized settings play no part.
    if( this.fShouldUseSharedSleep )
      return new SharedDataStructure(wrapper);
   
    return new SharedDataStructure4( wrapper, numberOfStripes );
  }
  
  
  protected IRepository getSharedRepositoryNoSharedStructure(boolean shouldBeConsumedOnRead) {
    
    // Checked in order: shared sleep, synchronized, CAS, then SharedDataStructure3. The
    // synchronized branch passes a literal false and does not look at shouldBeConsumedOnRead.
    if( this.fShouldUseSharedSleep) {
      return new SharedDataStructure(CountMetricGathererWrapper.getFactory( shouldBeConsumedOnRead).getSharedElementInstance());
    }
    
    if(fShouldUseSynchronized) {
      return new SharedDataStructure5( false );
    }
    
    if(fShouldUseCAS){
      AtomicCountMetricGathererWrapper wrapper = new AtomicCountMetricGathererWrapper(shouldBeConsumedOnRead);
      return new SharedDataStructureCAS2(wrapper);
    } else {
      return new SharedDataStructure3( CountMetricGathererWrapper.getFactory( shouldBeConsumedOnRead) );
    }
  }
  
  
  static public IRepository getAverageMetricRepository()
  {
    
     // The static helpers build single-stripe repositories for callers that have no tracer
     // instance.
     return new SharedDataStructure4( AverageMetricGathererWrapper.getFactory( true ), 1 );
  }
  
   static public IRepository getCountQueuedRepository( boolean shouldBeConsumedOnRead )
   {
    return new SharedDataStructure4( CountMetricGathererWrapper.getFactory( shouldBeConsumedOnRead), 1);
  }
  
  static public IRepository getCountImmediateRepository( boolean shouldBeConsumedOnRead )
   {
     // This choice follows the global synchronized suggestion rather than any tracer's
     // usesynchronized parameter.
     if( WilyTransactionStructure.fSuggestSynchronizedProperty )
     {
       return new SharedDataStructure5( false );
     }
     else
       return new SharedDataStructure3( CountMetricGathererWrapper.getFactory( shouldBeConsumedOnRead ) );
  }

  
  public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
  {
    InvocationData data = (InvocationData) elementData;
    // The start cursor stored here is what getElementOnEndTrace, the abort path and
    // doOnSetEmergencyMode read back. It must be set before any of them runs for this slot.
    data.setStartCursorAt( element, tracerIndex );

    if( fShouldComputeMetrics )
    {
      long startTime = data.getWallClockStartTime();
      WilyTransactionElement we = (WilyTransactionElement )element;
      
      // Overwrites the cached name with the element's own name, so the slot matches the element
      // actually used for this invocation.
      data.setComponentNameAt( we.getComponentName(), tracerIndex );
      
      // Each increase here is matched by exactly one decrease in doOnEndTrace, the abort path or
      // the emergency path.
      increaseConcurrentInvocationCounter( we, startTime);
    }
    
   
    if( fShouldDoStalls )
    {
      // A stall point needs both this tracer's dostalls setting and the global stall-trace
      // suggestion.
      if( WilyTransactionStructure.fSuggestStallTraceProperty )
        StallFeatureBase.putStallPoint(data);
    }
    
    // The CPU parameter callback is installed only when the feature recorded start data for this
    // invocation.
    if( ThreadMXBeanTimingFeature.putStartDataPoint(data, shouldCollectorCpuTiming, shouldCollectAllocatedBytes ) )
    {
      data.setParameterCallback(callbackCPUTiming);
    }
  }
  
  @Override
  protected void doOnAbortedTransactionEndTrace( int tracerIndex, IStackElement elementData)
  {
    try
    {
      if( fShouldComputeMetrics )
      {
        InvocationData data = (InvocationData )elementData;
        data.setFinished(true);
        long endTime = data.getWallClockFinishTime();
        ITransactionElement startElement = data.getStartCursorAt(tracerIndex);
        WilyTransactionElement start = (WilyTransactionElement) startElement;
        if( start != null )
        {
          decreaseConcurrentInvocationCounter( start, endTime);
        }
      }
    }
    catch( ThreadDeath td )
    {
      throw td;
    }
    catch( Throwable t )
    {
      try
      {
        this.getAgent().IAgent_getModuleFeedback().error( kBlamePointTracer, "Unable to execute cleanup on aborted transaction");
        this.getAgent().IAgent_getModuleFeedback().debug( kBlamePointTracer, "Unable to execute cleanup on aborted transaction", t );
      }
      catch( ThreadDeath td )
      {
        throw td;
      }
      catch( Throwable tt )
      {
      }
    }
  }
  
  public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
  {
    // Elements that are not WilyTransactionElements skip all metric work, but still reach the
    // stall handling at the end.
    if( fShouldComputeMetrics && element instanceof WilyTransactionElement)
    {
      InvocationData data = (InvocationData) elementData;
      data.setFinished(true);
      int hashcode = data.getThreadHashCode();
     
      long startTime = data.getWallClockStartTime();
      long endTime = data.getWallClockFinishTime();
      // Elapsed time is finish minus start in wall-clock units; for example, start 1000 and finish
      // 1250 record 250.
      long elapsed = endTime - startTime;
      
      WilyTransactionElement we = (WilyTransactionElement )element;
      // Values go to the start element's repositories, because the end element built by
      // getElementOnEndTrace holds none of its own except the stalls one.
      WilyTransactionElement start = we.getWilyStartTraceBlamePoint();
      decreaseConcurrentInvocationCounter( start, endTime );
      
      
      
      // Repositories are null-checked, since element construction can leave them null.
      IRepository rep = start.getTimerRepository();
      if( rep != null )
        rep.update(updater, elapsed, endTime, hashcode);
      
      rep = start.getPerIntervalRepository();
      // The per-interval count passes 0 as the value; what gets recorded is up to the increasing
      // updater.
      if( rep != null )
        rep.update(increaser, 0, endTime, hashcode);
      
      updateCustomMetricsIfAny(start, data);
      Iterator i = data.getAppMapSocketCursorsForMetricUpdate();
      if( i != null )
      {
        while( i.hasNext() )
        {
          // Each socket cursor gets the same elapsed time and count as the component itself. Its
          // repositories are used without a null check.
          SocketTransactionElement socketCursor = (SocketTransactionElement) i.next();
          socketCursor.getTimerRepository().update( updater, elapsed, endTime, hashcode );
          socketCursor.getPerIntervalRepository().update( increaser, 0, endTime, hashcode );
        }
      }
      
      // A threshold of 0 or less disables auto tracing. For example, threshold 200 and elapsed 250
      // mark the transaction with the reason "Response time of Component 'X' exceeded baseline
      // threshold 200 ms".
      long threshold = start.getElapsedTimeAutoTraceThreshold();
      if (threshold > 0) {
        if ( Logger.isTraceEnabled() ) {
          Logger.logTraceMessage("Updating ART metric: auto trace threshold set to " + threshold + ", elapsed time " + elapsed );
        }
        if (elapsed > threshold) {
          if ( Logger.isTraceEnabled() ) {
            String message = String.format("Response time of Component '%s' exceeded baseline threshold %d ms" + 
                "Actual time %d ms. Requesting AutoTracingController to mark this transaction for tracing.", 
                start.getComponentName(), threshold, elapsed);
            Logger.logTraceMessage(message);
          }
          AutoTracingController.markForAutoTracing(data, String.format(kUnformattedAutoTraceBaselineThresholdTriggerReason, start.getComponentName(), threshold), start.getComponentName());
        }
      }
      // The end data point is taken before the CPU and memory values are read from the data below.
      ThreadMXBeanTimingFeature.putEndDataPoint(data);
      if ( start instanceof CPUTimingTransactionElement ) {
        CPUTimingTransactionElement cpuElement = (CPUTimingTransactionElement)start;
        // Each value is recorded only when its repository exists and the data holds a Long under
        // that key. A missing or other-typed value is skipped.
        if (shouldCollectCPUTimingMetrics()) {
          
            rep = cpuElement.getCPUUserTimerRepository();
            Object time = data.get("CPU User Time");
            if ( rep != null && time instanceof Long ) {
              rep.update(getUpdater(), (Long)time, endTime, hashcode);
            }
      
            rep = cpuElement.getCPUSystemTimerRepository();
             time = data.get("CPU System Time");
            if ( rep != null && time instanceof Long ) {
              rep.update(getUpdater(), (Long)time, endTime, hashcode);
            }
      
            rep = cpuElement.getCPUWaitTimerRepository();
             time = data.get("Wait Time");
            if ( rep != null && time instanceof Long ) {
              rep.update(getUpdater(), (Long)time, endTime, hashcode);
            }
      
            rep = cpuElement.getCPUBlockTimerRepository();
             time = data.get("Block Time");
            if ( rep != null && time instanceof Long ) {
              rep.update(getUpdater(), (Long)time, endTime, hashcode);
            }
        }
        
        // Allocated bytes are checked separately from CPU timing, so either can be recorded
        // without the other.
        if (shouldCollectAllocatedMemoryMetric()) {
          rep = cpuElement.getAllocatedMemoryByteRepository();
          Object bytes = data.get("Allocated Memory (bytes)");
          if ( rep != null && bytes instanceof Long ) {
            rep.update(getUpdater(), (Long)bytes, endTime, hashcode);
          }
        }
      }
    }
    if (fShouldDoStalls)
    {
      // Stall bookkeeping runs even when metric computation is off.
      StallFeatureBase.putValidParentInStallPoint(elementData);
    }
  }
  
  static public void doOnSetEmergencyMode(InvocationData data) {
    try {
      // Every start cursor on the data is visited, and each WilyTransactionElement among them gets
      // its concurrency counter lowered. Other element types are skipped.
      long endTime = data.getWallClockFinishTime();
      
      for (int i=0; i < data.getStartCursorsCount(); i++) {
        ITransactionElement startElement = data.getStartCursorAt(i);
        
        if (startElement instanceof WilyTransactionElement ) {
          WilyTransactionElement wte = (WilyTransactionElement)startElement;
          decreaseConcurrentInvocationCounter(wte, endTime);
        }
      }       
    }
    catch( ThreadDeath td )
    {
      throw td;
    }
    catch( Throwable t )
    {
      try
      {
        // Because this method is static, feedback goes through AgentShim's agent rather than a
        // tracer instance.
        AgentShim.getAgent().IAgent_getModuleFeedback().error( kBlamePointTracer, "Unable to execute cleanup on set emergency mode");
        AgentShim.getAgent().IAgent_getModuleFeedback().debug( kBlamePointTracer, "Unable to execute cleanup on set emergency mode", t );
      }
      catch( ThreadDeath td )
      {
        throw td;
      }
      catch( Throwable tt )
      {
      }
    }
  }

  static protected void increaseConcurrentInvocationCounter( WilyTransactionElement wte, long startTime)
  {
    // A single counter is used when the element has one. Otherwise every non-null counter in the
    // array is increased, such as the extra ones added through addConcurrentInvocation.
    ICounterRepository cin = wte.getConcurrentInvocations();
    if( cin != null )
      cin.increase(startTime);
    else
    {
      ICounterRepository[] repArray = wte.getConcurrentInvocationsRepositoryAsArray();
      for( int i = 0; i < repArray.length; i++ )
      {
        if( repArray[i] != null )
          repArray[i].increase( startTime);
      }
    }
  }
  
  static protected void decreaseConcurrentInvocationCounter( WilyTransactionElement wte, long endTime)
  {
    // Mirrors the increase exactly, so the same counters go back down on the same path.
    ICounterRepository cin = wte.getConcurrentInvocations();
    if( cin != null ) {
      cin.decrease(endTime);
    }
    else
    {
      ICounterRepository[] repArray = wte.getConcurrentInvocationsRepositoryAsArray();
      for( int i = 0; i < repArray.length; i++ )
      {
        if( repArray[i] != null )
          repArray[i].decrease( endTime);
      }
    }
  }
  
  /**
   * An empty hook that doOnEndTrace calls after the timer and per-interval updates.
   */
  protected void updateCustomMetricsIfAny( WilyTransactionElement start, InvocationData data )
  {
    //empty
  }
  
  public ITransactionElement getElementOnEndTrace( Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
  {
    String metricName = ((InvocationData) data).getComponentNameAt( tracerIndex );
    // The start cursor must already be in the slot. The end element shares only its stalls
    // repository, and passes null for every other repository.
    WilyTransactionElement startCursor = (WilyTransactionElement) data.getStartCursorAt(tracerIndex);
    WilyTransactionElement result = new WilyTransactionElement(key, metricName,
        getBlameStatus(), false, parent, null, startCursor, null, null,
        null, null, null, startCursor.getStallsRepository(), ((InvocationData) data).getProbeInformation(),
        null, null, null, null, null, null);
    ((InvocationData) data).setHasNewCursor();
    result.setAgentFeatureIndicant(getAgentComponent());
    return result;
  }
  
  protected int getBlameStatus()
  {
    // Blame status 0 is the default; subclasses override it.
    return 0;
  }
  
  protected AgentMetric[] createTimerMetricBtc( String formattedMetricName )
  {
    // Business transaction metrics use their own type values, different from both the standard and
    // the default backend ones.
    int metricType = 1073742849;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createPerIntervalMetricBtc( String formattedMetricName )
  {
    int metricType = 1073750018;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createConcurrentInvocationMetricBtc( String formattedMetricName )
  {
    int metricType = 1073742081;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createErrorsMetricBtc( String formattedMetricName )
  {
    int metricType = 1073750018;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected AgentMetric[] createStallsMetricBtc( String formattedMetricName )
  {
    int metricType = 1073742209;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  protected void createContextualMetrics( int tracerIndex, InvocationData data, WilyTransactionElement result, IBlameTransactionElement previous )
  {
    // Contextual names are built from the full structure path, not the plain component name. They
    // are attached to the repositories the element already owns, so both names record the same
    // values.
    boolean hasContextualMetricss = this.computeHasContextualMetrics();
    if( hasContextualMetricss == false )
      return;
      
    List metricsForGrouping = new ArrayList(4);
    
    String safeMetricPath = getContectualSafePath( result );
    // Stalls and then errors are added only when standard metrics are forced. No contextual
    // concurrency metric is created.
    if( shouldForceStandardBlameMetrics() )
    {
      AgentMetric[] stallMetric = null;
      stallMetric = createStallsMetric( getStallsMetricName(safeMetricPath) );
      result.addMetric( stallMetric, result.fStallsDataStructure );
      metricsForGrouping.add(stallMetric[0]);
    }
      
    if( shouldForceStandardBlameMetrics() )
    {
      AgentMetric[] errorMetric = null;
      errorMetric = createErrorsMetric( getErrorsMetricName(safeMetricPath) );
      result.addMetric( errorMetric, result.fErrorsDataStructure );
      metricsForGrouping.add(errorMetric[0]);
    }

    AgentMetric[] timerMetric = null;
    timerMetric = createTimerMetric( getTimerMetricName(safeMetricPath) );
    result.addMetric( timerMetric, result.fTimerDataStructure );
    metricsForGrouping.add(timerMetric[0]);
    
    AgentMetric[] perIntervalMetric = null;
    perIntervalMetric = createPerIntervalMetric( getPerIntervalMetricName(safeMetricPath) );
    result.addMetric( perIntervalMetric, result.fPerIntervalDataStructure );
    metricsForGrouping.add(perIntervalMetric[0]);
    
    // The group is registered under the component name cached in the slot.
    getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup( data.getComponentNameAt( tracerIndex ), metricsForGrouping);
  }
  
  // Adds the configured additional metrics, including stalls and errors
  protected void createAdditionalMetrics( int tracerIndex, InvocationData data, WilyTransactionElement result, IBlameTransactionElement previous )
  {
    // Runs only when hascontextualmetrics is set. It reads name0 to name9 and stops at the first
    // missing index, so a gap ends the list.
    if( hasContextualMetrics() ==  false )
      return;

    for( int i = 0; i < kMaxAdditionalMetrics; i++ )
    {
      String additionalName = getParameter( "name" + i );
      if( additionalName == null )
        break;
      INameFormatter additionalMetricFormatter = null;
      // The default formatter is used unless nameformatterN names another one. If that one cannot
      // be loaded, a warning is logged and only entry N is skipped.
      additionalMetricFormatter = this.kDefaultFormatter;
      String metricNameFormatter =  getParameter( "nameformatter" + i );
      if( metricNameFormatter != null )
        additionalMetricFormatter = getAgent().IAgent_getTracerAdministrator().loadNameFormatter( metricNameFormatter );
      if( additionalMetricFormatter == null )
      {
        getAgent().IAgent_getModuleFeedback().warn( "Could not load name formatter for " + metricNameFormatter );
        continue;
      }
      List metricsForGrouping = new ArrayList(4);
      boolean useSameTypeForMetric = false;
      String useSameType = getParameter( kShouldUseSameTypeAdditionalMetrics + i);
      if( useSameType != null )
      {
        // Boolean.valueOf is true only for "true", ignoring case. Anything else selects the
        // Additional type variants.
        useSameTypeForMetric = Boolean.valueOf( useSameType ).booleanValue();
      }
        
      String resourceMapped = getParameter( BlamePointTracer.kAdditionalResourceMapped + i );
      // A mapped entry uses the formatted name as it is, with no suffix, and creates only the
      // matching metric. Stall and error entries also require forced standard metrics. For
      // example, mappedresource0="Average Response Time (ms)" adds one timer metric.
      if( resourceMapped != null)
      {
        if( resourceMapped.equals( BlamePointTracer.kStallAttr) && shouldForceStandardBlameMetrics() )
        {
          AgentMetric[] stallMetric = null;
          if( useSameTypeForMetric )
            stallMetric = createStallsMetric( additionalMetricFormatter.INameFormatter_format( additionalName, data ) );
          else
            stallMetric = createAdditionalStallsMetric( additionalMetricFormatter.INameFormatter_format( additionalName, data ) );
          result.addMetric( stallMetric, result.fStallsDataStructure);
          metricsForGrouping.add(stallMetric[0]);
        }
          
        if( resourceMapped.equals( BlamePointTracer.kErrorsAttr) && shouldForceStandardBlameMetrics()  )
        {
          AgentMetric[] errorMetric = null;
          if( useSameTypeForMetric )
            errorMetric = createErrorsMetric( additionalMetricFormatter.INameFormatter_format( additionalName, data ) );
          else
            errorMetric = createAdditionalErrorsMetric( additionalMetricFormatter.INameFormatter_format( additionalName, data ) );
          result.addMetric( errorMetric, result.fErrorsDataStructure );
          metricsForGrouping.add(errorMetric[0]);
        }
          
        if( resourceMapped.equals( BlamePointTracer.kResponseTimeAttr ) )
        {
          AgentMetric[] timerMetric = null;
          if( useSameTypeForMetric )
            timerMetric = createTimerMetric( additionalMetricFormatter.INameFormatter_format( additionalName, data ) );
          else
            timerMetric = createAdditionalTimerMetric( additionalMetricFormatter.INameFormatter_format( additionalName, data ) );
          result.addMetric( timerMetric, result.fTimerDataStructure );
          metricsForGrouping.add(timerMetric[0]);
        }
          
        if( resourceMapped.equals( BlamePointTracer.kPerIntervalAttr ) )
        {
          AgentMetric[] perIntervalMetric = null;
          if( useSameTypeForMetric )
            perIntervalMetric = createPerIntervalMetric( additionalMetricFormatter.INameFormatter_format( additionalName, data ) );
          else
            perIntervalMetric = createAdditionalPerIntervalMetric( additionalMetricFormatter.INameFormatter_format( additionalName, data ));
          result.addMetric( perIntervalMetric, result.fPerIntervalDataStructure );
          metricsForGrouping.add(perIntervalMetric[0]);
        }
      }
      else if( useSameTypeForMetric )
      {
        // Without a mapping, the formatted name gets the standard suffixes and a full set of
        // metrics is built, using the standard type variants.
        AgentMetric[] timerMetric = createTimerMetric( getTimerMetricName( additionalMetricFormatter.INameFormatter_format( additionalName, data ) ) );
        result.addMetric( timerMetric, result.fTimerDataStructure );
        metricsForGrouping.add(timerMetric[0]);
        
        AgentMetric[] perIntervalMetric = createPerIntervalMetric( getPerIntervalMetricName( additionalMetricFormatter.INameFormatter_format( additionalName, data )) );
        result.addMetric( perIntervalMetric, result.fPerIntervalDataStructure );
        metricsForGrouping.add(perIntervalMetric[0]);
        
        if( shouldForceStandardBlameMetrics() )
        {
          AgentMetric[] stallMetric = createStallsMetric( getStallsMetricName( additionalMetricFormatter.INameFormatter_format( additionalName, data ) ) );
          result.addMetric( stallMetric, result.fStallsDataStructure);
          metricsForGrouping.add(stallMetric[0]);
          
          AgentMetric[] errorMetric = createErrorsMetric( getErrorsMetricName( additionalMetricFormatter.INameFormatter_format( additionalName, data )) );
          result.addMetric( errorMetric, result.fErrorsDataStructure );
          metricsForGrouping.add(errorMetric[0]);
        }
      }
      else
      {
        // The same full set as above, but built through the Additional type variants.
        AgentMetric[] timerMetric = createAdditionalTimerMetric( getTimerMetricName(additionalMetricFormatter.INameFormatter_format( additionalName, data ) ));
        result.addMetric( timerMetric, result.fTimerDataStructure );
        metricsForGrouping.add(timerMetric[0]);
        
        AgentMetric[] perIntervalMetric = createAdditionalPerIntervalMetric( getPerIntervalMetricName( additionalMetricFormatter.INameFormatter_format( additionalName, data )));
        result.addMetric( perIntervalMetric, result.fPerIntervalDataStructure );
        metricsForGrouping.add(perIntervalMetric[0]);
        if( shouldForceStandardBlameMetrics() )
        {
          AgentMetric[] stallMetric = createAdditionalStallsMetric( getStallsMetricName( additionalMetricFormatter.INameFormatter_format( additionalName, data ) ) );
          result.addMetric( stallMetric, result.fStallsDataStructure );
          metricsForGrouping.add(stallMetric[0]);
          
          AgentMetric[] errorMetric = createAdditionalErrorsMetric( getErrorsMetricName( additionalMetricFormatter.INameFormatter_format( additionalName, data ) ) );
          result.addMetric( errorMetric, result.fErrorsDataStructure );
          metricsForGrouping.add(errorMetric[0]);
        }
      }
      // One group is registered per configured additional name.
      getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup( additionalName, metricsForGrouping);
    }
  }
  
  public boolean canCacheInvocationData()
  {
    return true;
  }
  
  public boolean canCacheTracerInstances()
  {
    return true;
  }
  
  public boolean canCacheComponentNames()
  {
    // Component-name caching follows the inherited canUseCaching.
    return canUseCaching();
  }
  
  protected String getPrefixForBtcMetrics( InvocationData data )
  {
    // For example, component "Servlets|Login" gives the prefix "Servlets|Login|".
    return getComponentName( data ) + "|";
  }

  protected void addBusinessTransactionMetrics( InvocationData data, WilyTransactionElement result )
  {
    // The business transaction in the data takes precedence over the cached one. Nothing is added
    // when neither exists or when it is not identifying.
    IBizTrx businessTransaction = (IBizTrx) data.get( "BusinessTrxData" );
    if( businessTransaction == null )
    {
      businessTransaction = getTransactionCache(data).getBizTrx();
    }
    if( businessTransaction == null )
      return;
    if( businessTransaction.isIdentifying() == false )
      return;
     
    boolean isDownStream = businessTransaction.isDownstream();
    String metricName = null;
    // Downstream transactions use their downstream metric name, and others their full name. Every
    // metric below is prefixed with the component, for example "Servlets|Login|Checkout:Average
    // Response Time (ms)".
    if( isDownStream )
    {
      metricName = businessTransaction.getBizDownStreamMetricName();
    } 
    else
    {
      metricName = businessTransaction.getBizFullName();
    }
    String calledPrefix = getPrefixForBtcMetrics(data);
    List metricsForGrouping = new ArrayList(4);

    AgentMetric[] concurrentMetric = createConcurrentInvocationMetricBtc( calledPrefix + getConcurrentInvocationMetricName( metricName ) );
    IRepository concurrentSds = this.getSharedRepositoryNoSharedStructure( false );
    getWilyTransactionStructureInstance();
    // The concurrency metric gets its own repository, put into the global gatherer. A non-null
    // result from that call replaces the new repository, so the element counts into whatever
    // repository the gatherer returns.
    IRepository existingSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent( new AAgentMetricArray(concurrentMetric), concurrentSds );
    if( existingSds != null )
      concurrentSds = existingSds;
      
    result.addConcurrentInvocation( concurrentSds );
    metricsForGrouping.add(concurrentMetric[0]);
    
    AgentMetric[] timerMetric = createTimerMetricBtc( calledPrefix + getTimerMetricName( metricName ) );
    // Response time, count, stalls and errors reuse the element's existing repositories under the
    // business transaction names.
    result.addMetric( timerMetric, result.fTimerDataStructure );
    metricsForGrouping.add(timerMetric[0]);
    
    AgentMetric[] perIntervalMetric = createPerIntervalMetricBtc( calledPrefix + getPerIntervalMetricName( metricName ) );
    result.addMetric( perIntervalMetric, result.fPerIntervalDataStructure );
    metricsForGrouping.add(perIntervalMetric[0]);
    
    if( shouldForceStandardBlameMetrics() )
    {
      AgentMetric[] stallMetric = createStallsMetricBtc( calledPrefix + getStallsMetricName( metricName ) );
      result.addMetric( stallMetric, result.fStallsDataStructure );
      metricsForGrouping.add(stallMetric[0]);
      
      AgentMetric[] errorMetric = createErrorsMetricBtc( calledPrefix + getErrorsMetricName( metricName ) );
      result.addMetric( errorMetric, result.fErrorsDataStructure );
      metricsForGrouping.add(errorMetric[0]);
    }
     
    getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup( metricName, metricsForGrouping);
  }

  @Override
  public boolean isActive()
  {
    // Returns the generatetransactionelement setting, which defaults to true.
    return kGenerateTransactionElement;
  }

  protected AgentMetric[] createLongTypeMetric( String formattedMetricName )
  {
    // Used for the CPU, wait, block and allocated-byte averages that constructTransactionElement
    // creates.
    int metricType = 1026;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
    return new AgentMetric[] {metric};
  }

  /**
   * Shared by every tracer instance. The updater classes hold no fields, so one instance is
   * enough.
   */
  final static protected Updater updater = new Updater();
  final static NonCombiningUpdater ncupdater = new NonCombiningUpdater();

  /**
   * Stays null when the constructor could not load business-definition support.
   */
  protected IBizDefSupportBean fBizDefSupport = null;
  
  private ReentrancyLevel fReentrancyLevel;
  private final boolean fShouldManageEJBContext;
  /**
   * Per-tracer switches fixed in the constructor. The trace paths read them without any locking.
   */
  protected final boolean shouldCollectAllocatedBytes;
  protected final boolean shouldCollectorCpuTiming;
  protected final boolean fShouldDoStalls;
  protected final boolean fShouldComputeMetrics;
  private final boolean fShouldUseSharedSleep;
  private final boolean fShouldUseSynchronized;
  private final boolean fShouldUseCAS;
  private final boolean fShouldForceStandardBlameMetrics;
  /**
   * The attribute texts are the default metric suffixes. The stall and error texts also serve as
   * rename keys and as mappedresource values.
   */
  final static private String kStallAttr = "Stall Count";
  final static private String kResponseTimeAttr = "Average Response Time (ms)";
  final static private String kPerIntervalAttr = "Responses Per Interval";
  final static private String kConcurrentAttr = "Concurrent Invocations";
  final static private String kErrorsAttr = "Errors Per Interval";
  private static final String kUnformattedAutoTraceTriggerReason = "Response time of Component '%s' exceeded threshold %d ms";
  public static final String kUnformattedAutoTraceBaselineThresholdTriggerReason = "Response time of Component '%s' exceeded baseline threshold %d ms";
  private final static String kGenerateDebugMetric = "generatedebugmetric";
  private final static String kShouldDoStallsKey = "dostalls";
  protected final boolean kGenerateSustainabilityMetrics;
  private final boolean kGenerateTransactionElement;
  protected final boolean kGenerateBusinessTransactionMetrics;
  private final boolean kGenerateContextualMetrics;  
  protected final static String kAppsMetricGroupPrefix = "Frontends|Apps|";
  private final static String kShouldUseSharedSleepKey = "usesharedsleep";
  private final static String kShouldUseSynchronizedKey ="usesynchronized";
   private final static String kShouldComputeMetricsKey = "computemetrics";
   final static private String kForceStandardBlameMetricsKey = "forcestandardmetrics";
   
  /**
   * Stripe count passed to every striped repository this tracer builds.
   */
  protected final int fNumberOfStripes;  
  private final boolean fHasContextualMetrics;
  
  /**
   * Copied from the global limit at construction and used when trimming sustainability paths.
   */
  private final int fMaxStructurePathLength;
  
  /**
   * Module name under which this class reports warnings and errors.
   */
  static final Module kBlamePointTracer = new Module( "BlamePointStack" );
  
  static final class Updater implements IUpdater
  {
    /**
     * Adds the value into the element and records startTime as the time.
     */
    final public void update( IGathererElement element, long value, long startTime, long endTime)
    {
      element.combineValue( value );
      element.combineTime( startTime );
    }
    
    final public void update( IGathererElement repository, long value, long time )
    {
      repository.combineValue( value );
      repository.combineTime( time );
    }
  }
  
  static final class NonCombiningUpdater implements IUpdater
  {
    /**
     * Replaces the stored value instead of adding to it, then records the time.
     */
    final public void update( IGathererElement element, long value, long startTime, long endTime)
    {
      element.setValue( value );
      element.combineTime( startTime );
    }
    
    final public void update( IGathererElement repository, long value, long time )
    {
      repository.setValue( value );
      repository.combineTime( time );
    }
  }
  /**
   * Installed on the invocation data by doOnStartTrace, and adds the feature's CPU timing
   * parameters when the data's parameters are gathered.
   */
  private IInvocationDataParameterCallback callbackCPUTiming = new IInvocationDataParameterCallback() {
  
    public void IInvocationDataParameterCallback_addParameters( InvocationData data, Map parameters )
    { 
      ThreadMXBeanTimingFeature.addParameters( data, parameters );
    }
  };

  /**
   * Fetched once at class load. doOnEndTrace uses the increaser for per-interval counts.
   */
  protected static final IUpdater increaser = UpdaterFactory.getIncreasingUpdater();
  protected static final IUpdater decreaser = UpdaterFactory.getDecreasingUpdater();

  private String responseTimeAttrSuffix;
  private String perIntervalAttrSuffix;
  private String concurrentAttrSuffix;
  private String errorsAttrSuffix;
  private String stallsAttrSuffix;
  /**
   * Each renamed suffix stays null unless its parameter was given. A null value makes the
   * get*MetricName methods fall back to the default suffix.
   */
  private String renamedResponseTimeAttrSuffix = null;
  private String renamedPerIntervalAttrSuffix = null;
  private String renamedConcurrentAttrSuffix = null;
  private String renamedErrorsAttrSuffix = null;
  private String renamedStallsAttrSuffix = null;
  
  /** static info */
  private static final String kAdditionalResourceMapped = "mappedresource";
  /**
   * Caps additional metrics at indices 0 to 9.
   */
  private static final int kMaxAdditionalMetrics = 10;
  private static final String kShouldUseSameTypeAdditionalMetrics = "usesametype";
  private static final String kShouldUseCASKey = "usecas";
  private static final String kNumberOfStripesKey = "numberofstripes";
  private static final String kGenerateContextualMetricsKey = "generatecontextualmetrics";
  private static final String kGenerateBusinessTransactionMetricsKey = "generatebusinesstransactionmetrics";
  public static final String kGenerateTransactionElementKey = "generatetransactionelement";
  private static final String kHasContextualMetricsKey = "hascontextualmetrics";
  /**
   * Fetched in the constructor, and may be null. getElementOnStartTrace checks it before writing
   * sustainability counters.
   */
  final private SustainabilityService sustainabilityService;
  private static final String ALLOCATEDBYTES_KEY = "allocatedbytes";
  private static final String ALLOCATEDBYTES_METHODNAME_KEY = "allocatedbytesmethodname";
  private static final String CPUTIMING_KEY = "cputiming";
  private static final String CPUTIMING_METHODNAME_KEY = "cputimingmethodname";
}
