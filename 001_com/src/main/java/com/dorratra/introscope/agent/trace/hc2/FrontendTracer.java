package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointRTAnomalyDetector;
import com.dorratra.introscope.agent.intelligent.entrypoint.RuntimeAnomalyDetector;
import com.dorratra.introscope.agent.trace.IEnhancedInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Frontend tracer. It skips classes listed in is.frontend.unless, marks the frontend boundary,
 * keeps an alive flag in the transaction cache, and adds business-definition parameters through
 * the parameter callback.
 */
public class FrontendTracer extends BlamePointTracer implements IEnhancedInvocationDataParameterCallback {
  // Class level attributes
  private static final String kIsFrontendUnless = "is.frontend.unless"; 
  private static final RuntimeAnomalyDetector ENTRYPOINT_ANOMALY_DETECTOR = EntryPointRTAnomalyDetector.getInstance();
  
  /**
   * Set of class names to not consider frontends. 
   */
  private Set fIsFrontendUnless;
  
  /**
   * The name of the transaction cache entry that indicates that a frontend is currently running in a single-threaded
   * instance. The entry will be an AtomicBoolean with true while the frontend is still executing and false otherwise. 
   * @see AtomicBoolean
   */
  public static final String kIsFrontendAlive = "FrontendTracer.IsAlive";
  
  
  
  /**
   * getComponentName prepends this prefix, e.g. "Servlets|Foo" becomes "Frontends|Servlets|Foo".
   */
  public static final String kFrontendsCategoryPrefix = "Frontends|";
  /**
   * A flag to keep track of whether this tracer should be disabled (determined by {@link #ITracer_startTrace} and used by {@link #isDisabled}).
   */
  private boolean isSkippedClass = false;
  
  /**
   * Read from "checkfrontend" with a default of true. It gates ITracerFactory_isShutoff.
   */
  private final boolean fCheck;

  public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    String isFrontendUnless = getParameter(kIsFrontendUnless);
    this.fCheck = calculateBooleanParameter("checkfrontend", true);
    // is.frontend.unless is a comma-separated list, trimmed per entry, of fully qualified class
    // names.
    this.fIsFrontendUnless = StringUtils.parseAndTrimListToSet(isFrontendUnless,",");
  }

  protected Set getClassesToSkip() {
    return fIsFrontendUnless;
  }
  
  protected void setSkippedClass(){
    isSkippedClass = true;
  }
  
  protected boolean isSkippedClass() {
    return isSkippedClass;
  }
  
  protected boolean hasFrontend() {
    return VirtualStack.staticHasFrontBoundary();
  }

  protected String getFrontendNameForComponent(String rootName) {
    return kFrontendsCategoryPrefix+rootName;
  }

  @Override
  protected String getComponentName(InvocationData data) {
    String name = super.formatParameterizedName(data);
    // The test is a substring match, so a name holding "Frontends" anywhere is left unprefixed.
    // This keeps an already-prefixed name from becoming "Frontends|Frontends|...".
    if (name != null && !name.contains("Frontends")) {
      name = getFrontendNameForComponent(name);
    }
    return name;
  }

  // ITracer interface methods
  public void ITracer_startTrace(int tracerIndex, InvocationData data) { 
    // Get the object and its class name. Check whether the frontend should be skipped and return immediately
    Object invocationObject = data.getInvocationObject();
    // Uses the runtime class of the invocation object. The probe's class name is used only when
    // there is no invocation object.
    String className = (invocationObject == null)
        ? data.getProbeInformation().getProbeIdentification().getProbeClassName()
        : invocationObject.getClass().getName();
    // This is an exact name match, so a subclass is skipped only when it is listed itself.
    if (getClassesToSkip().contains(className)) { 
      // the agent does not consider this tracer to be a frontend.  It indicates that fact on the tracer object.
      isSkippedClass = true;
      // Returns before super.ITracer_startTrace, so no boundary, alive flag or parameter callback
      // is set up. finishTrace makes the same check to match.
      return;
    }

    super.ITracer_startTrace(tracerIndex,data);
    // by its nature, if the frontend tracer is executing, we have single-threaded execution.  So stash an entry in the cache.
    // the corresponding ITracer_finishTrace() method will retrieve this cache entry to indicate that the
    // frontend has stopped executing.  
    data.putInTransactionCache(kIsFrontendAlive, new AtomicBoolean(true));
    if (kGenerateBusinessTransactionMetrics) {
      fBizDefSupport.setFirstFrontendBusinessTransaction(data.getFrontBoundary(), data);
    }
    // register this tracer to add parameters to the InvocationData
    data.setParameterCallback(this);
    
    // Runs on every traced start that was not skipped, after the callback is registered.
    ENTRYPOINT_ANOMALY_DETECTOR.execute(data); //see if this is abnormally long in response time
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    // Mirrors the early return in ITracer_startTrace for skipped classes.
    Object invocationObject = data.getInvocationObject();
    String className = (invocationObject == null)
        ? data.getProbeInformation().getProbeIdentification().getProbeClassName()
        : invocationObject.getClass().getName();
    if (getClassesToSkip().contains(className)) {
      return;
    }
    super.ITracer_finishTrace(tracerIndex, data);
    
    // turn off the ability to see if the frontend is running in a single-threaded context.
    AtomicBoolean isAlive =  (AtomicBoolean) data.getFromTransactionCache(kIsFrontendAlive);
    // The entry is absent if start never stored it.
    if (isAlive != null) {
      isAlive.set(false);
    }   
  }
  
  public boolean ITracerFactory_isShutoff() {
    // When checkfrontend is true and a front boundary is already on the virtual stack, this tracer
    // shuts off. A frontend inside another frontend's boundary is then not traced. Setting
    // checkfrontend to false lets it trace.
    return (fCheck && hasFrontend());
  }
  
  protected boolean isDisabled() {
    return isSkippedClass;
  }
  
  // Convenience methods for overriding
  protected final boolean hasContextualMetrics() { return true; }
  protected boolean subscribeToDownstreamErrors() { return true; }
  
  /**
   * Records this element as the last frontend cursor and marks
   * the frontend boundary.
   */
  public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
    
    InvocationData data = (InvocationData)elementData;
    // The last frontend cursor is recorded before the super call, and the boundary is set only
    // after it. Keep this order when changing either step.
    data.setLastFrontendCursor(element);
    super.doOnStartTrace(tracerIndex,elementData,element);
    data.setFrontBoundary(tracerIndex);
  }

  /**
   * Unsets the previously set frontend boundary.
   */
  public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
    InvocationData data = (InvocationData)elementData;
    
    super.doOnEndTrace(tracerIndex, elementData ,element);
    // The boundary is cleared only after the super end processing, the reverse of the start order.
    data.unsetFrontBoundary(tracerIndex);
  }
  // Convenience methods for overriding
  protected boolean subscribeToDownstreamStalls() { return true; }
  protected AgentMetric[] createTimerMetric(String formattedMetricName) {
    
    int metricType = 268436481;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
    return new AgentMetric[] {metric};
  }
  protected AgentMetric[] createPerIntervalMetric(String formattedMetricName) {
    int metricType = 268443650;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  protected AgentMetric[] createConcurrentInvocationMetric(String formattedMetricName) {
    int metricType = 268435713;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  protected AgentMetric[] createErrorsMetric(String formattedMetricName) {
    // Same type value and error message as createPerIntervalMetric.
    int metricType = 268443650;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
    return new AgentMetric[] {metric};
  }
  protected AgentMetric[] createStallsMetric(String formattedMetricName) {
    int metricType = 268435841;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
    return new AgentMetric[] {metric};
  }
  
  /** 
   * Use the appropriate type of rollup (useful, overhead, or no-impact).
   * @see BlamePointTracer#getBlameStatus
   **/
  protected int getBlameStatus() { 
    return 1; 
  }

 /**
  * Frontend tracer instances are not cached.
  */
 public boolean canCacheTracerInstances() {
   return false;
 }

 /**
  * This overridden function from the IInvocationDataParameterCallback interface adds business definition parameters
  * to the list of parameters specified at runtime.
  */
  public void IInvocationDataParameterCallback_addParameters ( InvocationData data, Map parameters ){
	  addBizDefParameters(data,parameters);
  }
  
  /**
   * This overridden function from the IInvocationDataParameterCallback interface adds the parameters and returns the same map.
   */
  public Map IInvocationDataParameterCallback_addParametersAndReturnMap ( InvocationData data, Map parameters ) {
	// The caller's map is filled in place, and the same instance is returned.
	IInvocationDataParameterCallback_addParameters(data, parameters);
	return parameters;
  }

  /**
   * This is a function called by {@link #IInvocationDataParameterCallback_addParameters}. It adds business definition
   * trace params to the list of parameters associated with an InvocationData object. 
   * @param data The InvocationData object for which to write parameters.
   * @param parameters the map in which to write the parameters.
   */
  private void addBizDefParameters ( InvocationData data, Map parameters ) {
    final IModuleFeedbackChannel moduleFeedback = getModuleFeedback();
    // The global property forces trace for every frontend, regardless of business transaction.
    if (WilyTransactionStructure.fCEMForceTraceConfigurationProperty.value) {
      parameters.put("CEM Force Trace", "true");
      moduleFeedback.debug("Setting KTransactionTraceConstants.kCEMForceTrace  to true");
    }
	IBizTrx bizTrx = (IBizTrx) data.get("BusinessTrxDataUsedForSendingTrace");
    if (bizTrx != null) {
      parameters.put("Business Definition", bizTrx.getBizFullName());
      parameters.put("EUM Business Transaction",bizTrx.getBizTrxName());
      // A non-identifying business transaction also forces trace. If the global property already
      // put "CEM Force Trace", the entry is overwritten with the same value.
      if (!bizTrx.isIdentifying()) { //if it's a non-identifying trx, we will force trace to true
    	moduleFeedback.debug("Setting forceTrace for non identifying business txn #"  + bizTrx.getBizFullName());
        parameters.put("CEM Force Trace", "true");
      }
    }
    // Each x-apm-bt value is copied only when present, so existing map entries under absent keys
    // stay untouched. Values are cast to String, so a non-String under one of these keys throws
    // ClassCastException.
    String carrier = (String)data.get("x-apm-bt.Carrier");
    if (carrier != null) {
      parameters.put("x-apm-bt.Carrier", carrier);
    }
    String location = (String)data.get("x-apm-bt.Location");
    if (location != null) {
      parameters.put("x-apm-bt.Location", location);
    }
    String device = (String)data.get("x-apm-bt.Device");
    if (device != null) {
      parameters.put("x-apm-bt.Device", device);
    }
    String os = (String)data.get("x-apm-bt.OS Version");
    if (os != null) {
      parameters.put("x-apm-bt.OS Version", os);
    }
    String connection = (String)data.get("x-apm-bt.Connection");
    if (connection != null) {
      parameters.put("x-apm-bt.Connection", connection);
    }
    String sdk = (String)data.get("x-apm-bt.Identifier Version");
    if (sdk != null) {
      parameters.put("x-apm-bt.Identifier Version", sdk);
    }
    
    String tenant = (String) data.get("x-apm-bt.Tenant");
    if(tenant != null) {
    	parameters.put("x-apm-bt.Tenant", tenant);
    } 
    String appname = (String) data.get("x-apm-bt.Application Name");
    if(appname != null) {
    	parameters.put("x-apm-bt.Application Name", appname);
    } 
    
    Boolean downstreamBT = (Boolean)data.get("Passthrough External BT");
    // Only a stored Boolean true adds the entry. False or absent leaves it out.
    if (downstreamBT != null && (downstreamBT.booleanValue() == true)) {
    	parameters.put("Passthrough External BT", "true");
    }

    String experienceSource = (String) data.get("ATTR_ExperienceSource");
    if (experienceSource != null) {
    	parameters.put("ATTR_ExperienceSource", experienceSource);
      }
  }
  
}
