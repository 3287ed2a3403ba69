/*
 * Wires deep (intelligent) instrumentation into a running agent, but only when the agent's
 * configuration allows it. Start-up stores the agent, queues a heartbeat task that waits for a
 * server connection before making this service the shim's helper, and registers the service with
 * the AutoProbe transformer and the tracer administrator. Probes in transformed code call the
 * shim-facing methods to get a per-thread tracer while deep tracing is on, or a shared fallback
 * tracer otherwise. Method state is read through a shared probe-info list indexed by sequential
 * id, and rejected class/method pairs are kept in a local map. Class redefinition requests go to
 * one daemon worker thread, which is created on the first request.
 */
package com.dorratra.introscope.probebuilder.extension.instrument.intelligent;

import com.dorratra.agent.main.DesperationIntelligentTracerHelper;
import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.agent.main.IntelligentInstrumentationShim;
import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.personality.java.tracer.DGIntelligentInstrumentationStreamMethodTracerInstance;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationService;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.IntelligentTransactionHarvesterHelper;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate.FrontEndCandidateState;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.probebuilder.intelligent.analysis.AutoInstrumentationWorker;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.FilePersistenceService;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.InstrumentationLevelStatusManager;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.LevelChangeChecker;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.LevelChangeExecutor;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class IntelligentInstrumentationService extends ASimpleService implements IIntelligentInstrumentationTracerHelper, IIntelligentInstrumentationService {
  /**
   * Set at the start of doStartService and read by probe callbacks on other threads; the tracer
   * lookups check it for null before logging, so an error raised before start is swallowed rather
   * than logged.
   */
  private volatile IAgent kAgent;
  public static final DesperationIntelligentTracerHelper kDesperationHelper = new DesperationIntelligentTracerHelper();
  static final Module kModule = new Module("IntelligentInstrumentationService");
  /**
   * Shared by all instances and guarded by the class lock, because every accessor is static
   * synchronized; setDeepTracingStatus uses bit 32.
   */
  private static int entryPointBitMask = 0;
  /**
   * Watched through the agent's configuration manager so that a change at runtime reaches
   * IntelligentInstrumentationThreadCountProperty.set.
   */
  public static final String kIntelligentInstrumentationThreadCountProperty = "introscope.agent.deep.instrumentation.num.threads";
  private static final int kDefaultThreadCount = 100;
  /**
   * Passed to the heartbeat as the delay for the first activation attempt and for each retry while
   * the agent is not yet connected.
   */
  private static volatile int sStartDelay = 10000;
  private static int metricPollingDelay = 15000;
  /**
   * Holds only REJECTED entries, keyed by getKey(class, method), and putIfAbsent keeps the first
   * entry for a key; isMethodInState answers REJECTED queries from this map alone.
   */
  private ConcurrentHashMap<Integer, FrontEndCandidateState> fBlackListedMethods = new ConcurrentHashMap<Integer, FrontEndCandidateState>();
  /**
   * Created together with fInstrumentationWorker in startExecutor, so a null worker means neither
   * exists yet.
   */
  private ScheduledExecutorService executor;
  private AutoInstrumentationWorker fInstrumentationWorker;
  
  public IntelligentInstrumentationService() {
    this("Intelligent Service");
  }

  public IntelligentInstrumentationService(String name) {
    super(name);
  }

  /**
   * The agent is stored before shouldStartService runs, so later calls can log through it even
   * when the service stays inactive.
   */
  protected void doStartService(IAgent agent, Map parameters) throws Exception {
    kAgent = agent;
    //There is a start delay so the agent can be connected and maybe even fully initialized before
    //we try to use this service

    if(shouldStartService(agent)) { 
      // The behavior re-adds itself to the heartbeat until a server connection exists; only then
      // does it install this service as the shim helper.
      agent.IAgent_getCommonHeartbeat().addBehavior(new EnableIntelligentInstrumentation(agent, kModule, this), "IntelligentInstrumentationService", true, sStartDelay, false, 1);

      //Setup a configuration manager so that we are aware if and when the property
      //changes in Introscope.
      ConfigurationManager cm = null;
      
      cm = kAgent.IAgent_getConfigurationManager();
      IntelligentInstrumentationThreadCountProperty threadCount = new IntelligentInstrumentationThreadCountProperty(agent);
      // Registers the thread count property so the manager can push the configured value or later
      // changes into it.
      cm.add(threadCount, true);
      
      //Tell the AutoProbe that we have arrived
      IAutoProbeConfig apc = (IAutoProbeConfig)(agent.IAgent_getTransformerAdministrator()).getDynamicInstrumentationTransformer();
      // A null transformer is skipped, and the service is then still registered with the tracer
      // administrator below.
      if (apc != null) {
        apc.setIntelligentInstrumentationService(this);
      }

      agent.IAgent_getTracerAdministrator().setIntelligentInstrumentationService(this);

      // Sustainability metrics are scheduled only if the config was already initialized at this
      // point; nothing in this method schedules them later.
      if (IntelligentInstrumentationConfig.INSTANCE.isConfigInitialized()) {
        startMetricsReporting();
      }

      addAutoTraceCrossProcessCallback();
    }
  }
  
  /**
   * Registers a callback that copies an incoming IsAutoTraced value into the outgoing
   * cross-process parameters, so an upstream auto-trace flag passes on to the next process. An
   * absent incoming value adds nothing.
   */
  private void addAutoTraceCrossProcessCallback() {
    SharedCrossProcessData.addCrossProcessDataCallback(new SharedCrossProcessData.ICrossProcessDataCallBack() {
        @Override
        public void prepareOptionalParameters(SharedCrossProcessData data) {
          copyAutoTraceStatus(data);
        }
      
        private void copyAutoTraceStatus(SharedCrossProcessData data) {
          String appIn = data.getStringParamIn("IsAutoTraced");
          if (appIn != null) {
             data.addParamOut("IsAutoTraced", appIn);
          }
        }
      });
  }

  /**
   * Schedules a heartbeat behavior that reports the deep instrumentation counters on each run when
   * sustainability is enabled.
   */
  private void startMetricsReporting() {
    kAgent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
      public void ITimestampedRunnable_execute(long nowInMillis) {

        if (SustainabilityMetricsHelper.sIsSustainabilityEnabled) {
            SustainabilityMetricsHelper.reportDeepInstrumentationMetrics(ClassSettingsApplier.fInstrumentedMethodsCount.get(),
                ClassSettingsApplier.getTotalNumberOfAnalyzedMethods(), DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.size(), ClassSettingsApplier.analysedMapSize.get(), 
                LevelChangeChecker.getCurrentInstrumentationLevelAfterProcessingStarted() + 1, ClassSettingsApplier.numClassesProcessed.longValue());
            // Resetting after each report makes the processed-class count cover only the interval
            // since the previous report.
            ClassSettingsApplier.numClassesProcessed.getAndSet(0L);
        }
      }
    },
    "IntelligentInstrumentationSustainabilityService", true, metricPollingDelay, false);
  }

  // method invoked by the probes from transformed code for IntelligentInstrumentation_EntryPoint wherein contrary to
  // below methods it doesn't start the trace
    public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode, String probeClassName,
            String probeMethodName, String probeMethodDescriptor) {
        // The fallback tracer is the default result, so the caller gets it when deep tracing is
        // off or the lookup throws; unlike the overloads below, this one does not call startTrace.
        IMethodTracer t = DesperationIntelligentTracerHelper.kDesperationTracer;
        try {
            if (DeepTraceConfigurations.fDeepTracingEnabled) {
                t = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack
                        .getThreadLocalTracerInstance(probeHashCode);
            }
        } catch (Throwable tt) {
            if (kAgent != null) {
                kAgent.IAgent_getModuleFeedback().error(tt.toString(), tt);
            }
        }
        return t;
    }

    // method invoked by the probes from transformed code for IntelligentInstrumentation_EntryPoint
    public final IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode) {
        // Any Throwable from the lookup or from startTrace is caught so instrumented application
        // code never sees it; the fallback tracer is then returned without starting it.
        try {
            if (DeepTraceConfigurations.fDeepTracingEnabled) {
                IMethodTracer result = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack
                        .getThreadLocalTracerInstance(probeHashCode);
                result.IMethodTracer_startTrace();
                return result;
            }
        } catch (Throwable tt) {
            if (kAgent != null) {
                kAgent.IAgent_getModuleFeedback().error(tt.toString(), tt);
            }
        }
        return DesperationIntelligentTracerHelper.kDesperationTracer;
    }

    // method invoked by the probes from transformed code for IntelligentInstrumentation_EntryPoint wherein we have
    // WallClock delegate being passed along
    public final IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode,
            IWallClockDelegate clock) {
        // Same flow as the hash-code-only overload, but the wall clock delegate is passed to the
        // per-thread tracer lookup.
        try {
            if (DeepTraceConfigurations.fDeepTracingEnabled) {
                IMethodTracer result = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack
                        .getThreadLocalTracerInstance(probeHashCode, clock);
                result.IMethodTracer_startTrace();
                return result;
            }
        } catch (Throwable tt) {
            if (kAgent != null) {
                kAgent.IAgent_getModuleFeedback().error(tt.toString(), tt);
            }
        }
        return DesperationIntelligentTracerHelper.kDesperationTracer;
    }

  /**
   * Unlike the shim overloads, this one has no try/catch, so an exception from the lookup reaches
   * the caller.
   */
  public IMethodTracer getIntelligentInstrumentationTracer(IMethodTracer invocationData) {
    IMethodTracer result = DesperationIntelligentTracerHelper.kDesperationTracer;
    
    if (DeepTraceConfigurations.fDeepTracingEnabled) {
        result = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocalTracerInstance(invocationData);
    }

    return result;
  }
  
  public IMethodTracer getIntelligentInstrumentationTracer(int probeHashCode,
		String probeClassName, String probeMethodName, String probeMethodDescriptor,
		Object tracedObject, String tracerEncoding, boolean fromAgentShim,
		IParameterizedMethodTracer invocationData)
  {
	return null;
  }
  
  /**
   * Checks run in order: old agent mode and a disabled AutoProbe each return false with a warning,
   * and AutoProbe counts as disabled when its property is absent. Only then does the deep
   * instrumentation property decide.
   */
  private boolean shouldStartService(IAgent agent) {
    //Only start this service if AutoProbe is going to be enabled.
    if (agent.IAgent_getComponentTracer().isAgentOldMode()) {
      if (agent.IAgent_getModuleFeedback().isWarningEnabled(kModule)) {
        agent.IAgent_getModuleFeedback().warn( "Intelligent instrumentation is turned off due to use of old agent configuration." );
      }
      return false;
    }
    
    if (!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.enable", false)) {
      if (agent.IAgent_getModuleFeedback().isWarningEnabled(kModule)) {
        agent.IAgent_getModuleFeedback().warn( "Intelligent instrumentation is turned off because Introscope AutoProbe has been disabled." );
      }
      return false;
    }
    
    return agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled");
  }

  /**
   * Heartbeat task that activates the service once the agent is connected. Each run that finds no
   * connection queues itself again with the same delay and returns, so activation keeps being
   * retried.
   */
  private static class EnableIntelligentInstrumentation implements ITimestampedRunnable {
    private IntelligentInstrumentationService svc;
    private IAgent fAgent;
    Module fModule;

    public EnableIntelligentInstrumentation(IAgent agent, Module kmodule, IntelligentInstrumentationService s) {
      fAgent = agent;
      fModule = kmodule;
      svc = s;
    }

    public void ITimestampedRunnable_execute(long nowInMillis) {
      if (!isConnectedToEM()) {
        fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "IntelligentInstrumentationService", true, sStartDelay, false, 1);
        //Do not Activate Intelligent Instrumentation till we are connected to EM
        return;
      }

      // Installing the helper is the point where probe calls routed through the shim start
      // reaching this service.
      IntelligentInstrumentationShim.getInstance().setHelper(svc);

      fAgent.IAgent_getModuleFeedback().info( kModule, "Intelligent Instrumentation Service activated" );
      // The four initialization steps share one try block, so a failure in one skips the steps
      // after it; the failure is logged only at debug level with its message.
      try {
        IntelligentInstrumentationConfig.INSTANCE.initLevelChangeExecutor();
        IntelligentInstrumentationConfig.INSTANCE.initVisibilityGapProcessor(fAgent, kModule);
        IntelligentTransactionHarvesterHelper.setInstrumentationLevelChangeStatusManager(new InstrumentationLevelStatusManager());
        LevelChangeExecutor.scheduleFilePersistenceExecutor();
      }
      catch (Exception e) {
        fAgent.IAgent_getModuleFeedback().debug(kModule, e.getMessage());
      }

      // Runs even if the initialization block above failed.
      FrontEndCandidateAnalyzer.initialize(fAgent);
    }

    /**
     * Returns false when there is no connection manager, no connected server, or the server
     * reports it is not connected.
     */
    private boolean isConnectedToEM() {
      IsengardServerConnectionManager iscm = fAgent.IAgent_getIsengardServerConnection();
      if (iscm != null) {
        ConnectedServer svr = iscm.getConnectedServer();
        if (svr != null) {
          return svr.isConnected();
        }
      }
      return false;
    }
  }

  /**
   * Integer property with a default of 100 threads.
   */
  private final class IntelligentInstrumentationThreadCountProperty extends IntegerConfigurationProperty {
    volatile int value;

    IntelligentInstrumentationThreadCountProperty(IAgent agent) {
      super(kIntelligentInstrumentationThreadCountProperty, Integer.valueOf(kDefaultThreadCount), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }

    @Override
    public void set(Object newValue) {
      // The new value is expected to be an Integer; any other type throws ClassCastException from
      // this cast.
      value = ((Integer) newValue).intValue();
    }
  }

  /**
   * Returns the probe-info row for a sequential id, or null when the id is out of range. With 5
   * entries, ids 0 to 4 return rows, while 5 or -1 return null. Row slots used in this class are 0
   * for the class, 1 for the method, 2 for the signature and 6 for the state.
   */
  public String[] getIntelligentInstrumentationInfoForSequentialHashCode(int value) {
    String[] result = null;

    if ((value >= 0) && (value < DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.size())) {
       result = (String[]) DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.get(value);
    }

    return result;
  }
  
  public int getDeepInstrumentationId(String probeClassName, String name, String descriptor, String parameter) {
    return DGIntelligentInstrumentationStreamMethodTracerInstance.getDeepInstrumentationId(probeClassName, name, descriptor, parameter);
  }
  
  public void resetDeepInstrumentationParameter() {
    DGIntelligentInstrumentationStreamMethodTracerInstance.resetDeepInstrumentationParameter();
  }
  
  public boolean isMethodTraced(IModeledClass cls, IModeledMethod m) {
    // Converts the internal slash-separated class name to dotted form, so "java/lang/String"
    // becomes "java.lang.String" before the lookup.
    String className = cls.getClassName().getPackageAndNameString().replace('/', '.');
    String methodName = m.getMethodName().getNameString();
    String descriptor = m.getSignature().toString();
    return DGIntelligentInstrumentationStreamMethodTracerInstance.isMethodTraced(className, methodName, descriptor);
  }
  
  public boolean isMethodInstrumented(String classname, String methodname, String methodDescriptor) {
    return DGIntelligentInstrumentationStreamMethodTracerInstance.isMethodTraced(classname, methodname, methodDescriptor);
  }
  
  public short[] getMethodMetadata(String classname, String methodname, String methodDescriptor) {
    return AnalysedClassesMapInitializer.getMethodMetadata(classname, methodname, methodDescriptor);
  }
  
  public void updateMethodScoreAndState(String classname, String methodname, String methodDescriptor, short methodScore, short methodState) {
    AnalysedClassesMapInitializer.updateMethodScoreAndState(classname, methodname, methodDescriptor, methodScore, methodState);
  }
  
  public void markMethodAsFrontendCandidate(int probeInfo, String state) {
    DGIntelligentInstrumentationStreamMethodTracerInstance.setMethodState(probeInfo, state);
  }

  /**
   * Sets the state and then records the method in the persistence service with the "instrument"
   * action.
   */
  public void markMethodAsPseudoFrontendAndPersist(int fProbeArrayIndex, String state) {
    DGIntelligentInstrumentationStreamMethodTracerInstance.setMethodState(fProbeArrayIndex, state);
    persistPseudoFrontend(fProbeArrayIndex);
  }
  
  /**
   * A REJECTED state also puts the class/method pair, taken from slots 0 and 1 of the probe-info
   * row, into the blacklist used by isMethodInState.
   */
  public void setEntryPointStateForMethod(int probeInfoIndex, String state) {
    DGIntelligentInstrumentationStreamMethodTracerInstance.setMethodState(probeInfoIndex, state);
    if(state.equals(FrontEndCandidateState.REJECTED.toString())) {
      String[] methodData = getIntelligentInstrumentationInfoForSequentialHashCode(probeInfoIndex);
      fBlackListedMethods.putIfAbsent(getKey(methodData[0], methodData[1]), FrontEndCandidateState.REJECTED);
    }
  }
  
  public void setEntryPointStateForMethod(String className, String methodName, String methodDescriptor, String state) {
    /* Mark its corresponding probe info */
    short[] arr = AnalysedClassesMapInitializer.getMethodMetadata(className, methodName, methodDescriptor);
    // Slot 1 of the method metadata holds the probe-info index; when no metadata exists, nothing
    // is marked.
    if(arr != null) {
      setEntryPointStateForMethod(arr[1], state);
    }
  }

  /**
   * Order matters: the metric is reported, the method is marked REJECTED, and then it is persisted
   * with the "skip" action.
   */
  public void removeBadPseudoFrontend(String className, String methodName, String methodDescriptor) {
      SustainabilityMetricsHelper.reportBlacklistedEntryPoint();
      setEntryPointStateForMethod(className, methodName, methodDescriptor, FrontEndCandidateState.REJECTED.name());
      FilePersistenceService.persistInstrumentation(className, methodName, methodDescriptor, "skip");
  }

  /**
   * @return true if methodname with classname is in the state, false otherwise
   */
    @Override
  public boolean isMethodInState(String classname, String methodname, String state) {
    // REJECTED is answered from the local blacklist by class and method name alone, without
    // looking at descriptors.
    if(state.equals(FrontEndCandidateState.REJECTED.toString())) {
      return isMethodInRejectedState(classname, methodname);
    }
    
    boolean retVal = false;
    // Any other state is checked for each loaded overload with that name; the first overload whose
    // probe-info slot 6 equals the state gives true. An unloaded class gives an empty list and so
    // false.
    ArrayList methods = getMatchingMethods(classname, methodname);
    for(int i=0; i<methods.size(); i++)
    {
      Method m = (Method)methods.get(i);
      try {
        MethodName mname = MethodName.getMethodName(m, true);
        String descriptor = mname.getMethodDescriptor().toString();
        
        short[] meta = getMethodMetadata(classname, methodname, descriptor);
        if(meta != null) {
          String[] probeInfo = getIntelligentInstrumentationInfoForSequentialHashCode(meta[1]);
          if(probeInfo != null && state.equals(probeInfo[6])) {
            retVal = true;
            break;
          }
        }
      } catch (InvalidMethodDescriptorException e) {
          Logger.logException(e);
      } catch (InvalidMethodNameException e) {
          Logger.logException(e);
      }
    }
    return retVal;
  }
  
  private boolean isMethodInRejectedState(String classname, String methodname) {
    return fBlackListedMethods.containsKey(getKey(classname, methodname));
  }
  
  /**
   * The key is the array hash of the class and method names, so the descriptor plays no part and
   * all overloads share one key.
   */
  private Integer getKey(String classname, String methodname) {
    String[] classNmethod = new String[]{classname, methodname};
    return Arrays.hashCode(classNmethod);
  }

  /**
   * Reads the class, method and signature from slots 0 to 2 of the probe-info row and records them
   * with the "instrument" action.
   */
  private void persistPseudoFrontend(int fProbeArrayIndex) {
    List<String[]> probeInfo = DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo;
    String className = probeInfo.get(fProbeArrayIndex)[0];
    String methodName = probeInfo.get(fProbeArrayIndex)[1];
    String signature = probeInfo.get(fProbeArrayIndex)[2];
    FilePersistenceService.persistInstrumentation(className, methodName, signature, "instrument");
  }
  
  // fetch matching method for given class name and method name
  public ArrayList getMatchingMethods(String classToFind, String methodName) {
    if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
      kAgent.IAgent_getModuleFeedback().debug(kModule, "Finding Matching Methods in VM :" + classToFind + ":" + methodName );
    }
    
    ArrayList<Method> list = new ArrayList<Method>();
    // Hunt through the VM for the class that matches given class name
    TransformerAdministrator tAdm = kAgent.IAgent_getTransformerAdministrator();
    // The dynamic instrumentation transformer is cast to AutoProbeTransformer to reach its
    // redefined-class repository.
    AutoProbeTransformer dit = (AutoProbeTransformer)tAdm.getDynamicInstrumentationTransformer();
    IClassRedefinitionDelegate.IRedefinedClassRepository rep = dit.getClasses();
    Class clazz = null;
    boolean bFound = false;
    
    for (int i = 0; i < rep.getAllClassInVM().length; i++) {
      clazz = (Class) rep.getAllClassInVM()[i];
      String name = clazz.getName();
      if(classToFind.equals(name))
      {
        bFound = true;
        break;
      }
    }
    
    if(bFound)
    {
      Method[] methods = clazz.getDeclaredMethods();
      for(int j=0; j<methods.length; j++)
      {
        if(methods[j].getName().equals(methodName)) {
          list.add(methods[j]);
        }
      }
    }
    
    if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
      kAgent.IAgent_getModuleFeedback().debug(kModule, "Matching Methods count :" + list.size() );
    }

    return list;
  }
  
  // Hand the given classes to the worker thread for redefinition
  public void scheduleRedefinition(ArrayList redefineList) {
    // The executor and worker are created on the first call and reused after that.
    if(fInstrumentationWorker == null)
    {
      startExecutor();    
    }  
    scheduleExecutor(redefineList);
  }
  
  public void startExecutor() {
    // A single thread means redefinition batches run one at a time in submission order.
    executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
       @Override
       public Thread newThread(Runnable r) {
          Thread thread = Executors.defaultThreadFactory().newThread(r);
          // A daemon thread does not keep the JVM alive at shutdown.
          thread.setDaemon(true);
          return thread;
      }
    });
    
    fInstrumentationWorker = new AutoInstrumentationWorker(kAgent, kModule, executor, AutoInstrumentationWorker.WorkerType.AUTOFRONTEND);
  }
  
  public void scheduleExecutor(ArrayList redefineList) {
    // The worker's class list is set by a task queued just ahead of its run, and the run is
    // scheduled with no delay.
    final ArrayList classesToRedefine = redefineList;
    // Tasks with equal delay on a ScheduledThreadPoolExecutor run in submission order, so this
    // setter runs on the single thread before the worker. The list is handed over as the same
    // reference.
    executor.schedule(new Runnable() {
      @Override
      public void run() {
        fInstrumentationWorker.setClassesToRedefine(classesToRedefine);
      }
    }, 0, TimeUnit.SECONDS);
    executor.schedule(fInstrumentationWorker, 0, TimeUnit.SECONDS);
  }

    /**
     * Each trigger is logged only when trace and debug are both enabled; the result comes from
     * AutoTracingHelper, and a failure is logged at debug.
     */
    public boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers) {
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Setting auto tracing triggers.");
            if (kAgent.IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
                for (int i = 0; i < triggers.length; i++) {
                    kAgent.IAgent_getModuleFeedback().trace(kModule, "[" + i + "]: " + triggers[i]);
                }
            }
        }

        boolean result = AutoTracingHelper.setAutoTracingTriggers(triggers);

        if (!result && kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Failed to set auto tracing triggers.");
        }

        return result;
    }

    /**
     * Mirrors setAutoTracingTriggers, but removes the given triggers.
     */
    public boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers) {
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Clearing auto tracing triggers.");
            if (kAgent.IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
                for (int i = 0; i < triggers.length; i++) {
                    kAgent.IAgent_getModuleFeedback().trace(kModule, "[" + i + "]: " + triggers[i]);
                }
            }
        }

        boolean result = AutoTracingHelper.clearAutoTracingTriggers(triggers);

        if (!result && kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Failed to clear auto tracing triggers.");
        }

        return result;
    }

    /**
     * Removes every trigger through AutoTracingHelper and returns its result.
     */
    public boolean clearAllAutoTracingTriggers() {
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Clearing all auto tracing triggers.");
        }
        return AutoTracingHelper.clearAllAutoTracingTriggers();
    }

  /**
   * The bit is inverted: true clears bit 32 and false sets it, so a set bit means deep tracing is
   * off. From a mask of 0, false gives 32, and isMaskSet(32) then returns true.
   */
  public void setDeepTracingStatus(boolean status) {
    int mask = 32;
    if (status) {
      clearEntryPointBitMask(mask);
    } else {
      setEntryPointBitMask(mask);
    }
  }
  
    /**
     * Synchronized on the class so the read-modify-write of the shared mask cannot interleave with
     * the other accessors.
     */
    public static synchronized void setEntryPointBitMask(int mask) {
        entryPointBitMask |= mask;
    }

    public static synchronized void clearEntryPointBitMask(int mask) {
        entryPointBitMask &= ~mask;
    }

    /**
     * True when any bit of mask is set: with the stored mask at 32, a query for 33 returns true
     * and a query for 1 returns false.
     */
    public static synchronized boolean isMaskSet(int mask) {
        if ((entryPointBitMask & mask) != 0) {
            return true;
        }
        return false;

    }


}
