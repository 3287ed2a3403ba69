/*
 * Runs the agent's deep instrumentation as a service. doStartService first checks that the service
 * may run, then registers the stream tracer aggregator, connects itself to the autoprobe
 * transformer and the tracer administrator, and starts the transaction cache and downstream
 * listener. A heartbeat task waits for a connected server before it installs this object as the
 * shim's helper. From then on, instrumented methods call the shim overloads, which return a
 * per-thread tracer for a probe index, or a fallback tracer when deep tracing is off or fails.
 * Entry-point handling maps class and method names to reflected methods, metadata and probe info
 * arrays, keeps a blacklist of rejected class/method pairs and persists state changes, while class
 * redefinition runs on a single-thread executor that is created on first use.
 */
package com.dorratra.introscope.probebuilder.extension.instrument.intelligent;

import com.dorratra.agent.main.DesperationIntelligentTracerHelper;
import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.agent.main.IntelligentInstrumentationShim;
import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.tracer.MethodTracerAggregatorPluginFactory;
import com.dorratra.diagnos.personality.java.tracer.DGIntelligentInstrumentationStreamMethodTracer;
import com.dorratra.diagnos.personality.java.tracer.DGIntelligentInstrumentationStreamMethodTracerInstance;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointPersistenceService;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.sustainability.ISustainabilityMetricsCallback;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationService;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.agent.trace.intelligent.CrossProcessAutoTracingConfiguration;
import com.dorratra.introscope.agent.trace.intelligent.CrossProcessLogger;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.DownStreamListenerExecutor;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceTransactionCache;
import com.dorratra.introscope.agent.trace.intelligent.IntelligentTransactionHarvesterHelper;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.ITracerProviderService;
import com.dorratra.introscope.api.instrument.DGRuntimeClass;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.probebuilder.intelligent.analysis.AutoInstrumentationWorker;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.InstrumentationLevelStatusManager;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.LevelChangeChecker;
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
import com.dorratra.util.thread.IThreadFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IntelligentInstrumentationService extends ASimpleService
        implements IIntelligentInstrumentationTracerHelper, IIntelligentInstrumentationService {

    /**
     * Set once in doStartService and null before that; volatile so shim and heartbeat threads see
     * the assignment. Many methods below read it without a null check, so they depend on the
     * service having been started.
     */
    private volatile IAgent kAgent;
    /**
     * Holder of the fallback tracer that the tracer lookups return when deep tracing is disabled.
     */
    public static final DesperationIntelligentTracerHelper kDesperationHelper = new DesperationIntelligentTracerHelper();
    /**
     * Feedback module that gates and tags every debug, trace, info and warning message this
     * service writes.
     */
    static final Module kModule = new Module("IntelligentInstrumentationService");
    
    /**
     * Bit flags manipulated through setBitMask and clearBitMask.
     */
    private static int flags = 0;

    /**
     * Property key for the worker thread count, registered with the configuration manager at start
     * with kDefaultThreadCount as its default.
     */
    public static final String kIntelligentInstrumentationThreadCountProperty = "introscope.agent.deep.instrumentation.num.threads";
    private static final int kDefaultThreadCount = 100;
    /**
     * Delay passed to the heartbeat each time the activation task is registered or re-registered;
     * volatile because the static nested task reads it on the heartbeat thread.
     */
    private static volatile int sStartDelay = 10 * 1000;
    
    /**
     * Blacklist of rejected entry points, keyed by getKey(class, method). Because the key holds no
     * descriptor, rejecting one overload makes every overload with that class and method name
     * count as rejected.
     */
    private ConcurrentHashMap <Integer, FrontendCandidate.FrontEndCandidateState> fBlackListedMethods = new ConcurrentHashMap <Integer, FrontendCandidate.FrontEndCandidateState>();
    
    /**
     * Created by startExecutor and shared with fInstrumentationWorker; it is null until the first
     * redefinition is scheduled.
     */
    private ScheduledExecutorService        executor;
    /**
     * Null until startExecutor runs, and scheduleRedefinition uses that null as its cue to create
     * the executor and worker.
     */
    private AutoInstrumentationWorker       fInstrumentationWorker;
    
    public IntelligentInstrumentationService() {
        this("Intelligent Service");
    }

    public IntelligentInstrumentationService(String name) {
        super(name);
        //nothing here, everything starts in the doStartService
    }

    @Override
    protected void doStartService(IAgent agent, Map parameters) throws Exception {
        // The agent is stored before any check so the error paths and lookups below have it even
        // when the service decides not to start.
        kAgent = agent;
        // Config is initialised before shouldStartService, so it is set up even when the service
        // stops here. Later, isConfigInitialized decides whether metrics reporting is wired.
        IntelligentInstrumentationConfig.INSTANCE.init(agent);

        // A disabled service returns after only the config init, leaving no aggregator, heartbeat
        // task, tracer hook or cross-process callback installed.
        if (!shouldStartService(agent)) {
            return;
        }
        MethodTracerAggregatorPluginFactory.addAggregator("intelligentAggregator", new DGIntelligentInstrumentationStreamMethodTracer());

        // Activation is deferred to the heartbeat. The task re-registers itself until the agent is
        // connected, so the shim keeps its previous helper until then.
        agent.IAgent_getCommonHeartbeat().addBehavior(new EnableIntelligentInstrumentation(agent, kModule, this),
                                                      "IntelligentInstrumentationService",
                                                      true,
                                                      sStartDelay,
                                                      false,
                                                      1);

        ConfigurationManager cm = kAgent.IAgent_getConfigurationManager();
        // The thread-count property is registered with the configuration manager, which then calls
        // its set method with configured values.
        IntelligentInstrumentationService.IntelligentInstrumentationThreadCountProperty threadCount = new IntelligentInstrumentationService.IntelligentInstrumentationThreadCountProperty(agent);
        cm.add(threadCount, true);
        // The dynamic transformer is cast to IAutoProbeConfig; if it is null the service simply
        // does not register itself there.
        IAutoProbeConfig apc = (IAutoProbeConfig) (agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer());
        if (apc != null) {
            apc.setIntelligentInstrumentationService(this);
        }
        CrossProcessAutoTracingConfiguration.init(agent);

        agent.IAgent_getTracerAdministrator().setIntelligentInstrumentationService(this);
        DeepTraceConfigurations.init(agent);

        // The returned thread-local is not kept; only the call is made, before the transaction
        // cache is created.
        HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
        HighPerformanceTransactionCache.setInstance(new HighPerformanceTransactionCache(agent));
        // The executor is started before its worker is read and handed to the cache, and the
        // listener is scheduled last. Reordering would give the cache a worker that was obtained
        // before startExecutor ran.
        DownStreamListenerExecutor.startExecutor(agent);
        HighPerformanceTransactionCache.setDownStreamListenerWorker(DownStreamListenerExecutor.getDownStreamListenerWorker());
        DownStreamListenerExecutor.scheduleDownstreamListenerExecutor();

        // Only a warning: with automatic tracing off, cross-process auto-tracing is reported as
        // disabled, but nothing is changed here.
        if (!AutoTracingHelper.sAutoTracingEnabled && CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled()) {
            CrossProcessLogger.logWarnMessage("Cross Process AutoTracing will be disabled because Automatic tracing is turned off. Please enable the property introscope.agent.deep.automatic.trace.enabled from the profile.");
        }
        if (IntelligentInstrumentationConfig.INSTANCE.isConfigInitialized()) {
            startMetricsReporting();
        }

        // Registered last and unconditionally once the start checks pass.
        addAutoTraceCrossProcessCallback();

    }

    /**
     * Propagates the auto-trace marker across process hops. When an inbound request carries the
     * IsAutoTraced parameter, its value is copied unchanged into the outbound parameters; when it
     * is absent, nothing is added.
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
     * Hooks deep-instrumentation figures into the sustainability metric cycle. Enabling resets the
     * processed-classes counter, and each interval reports and then resets it, so every report
     * covers only the classes processed since the previous report or enable.
     */
    private void startMetricsReporting() {
        SustainabilityService.addSustainabilityMetricCallback(new ISustainabilityMetricsCallback() {
            @Override
            public void sustainabilityMetricsEnabled() {
                ClassSettingsApplier.numClassesProcessed.getAndSet(0L);
            }

            @Override
            public void sustainabilityMetricsDisabled() {
            }

            @Override
            public void sustainabilityMetricInterval(long nowInMillis) {
                if (SustainabilityMetricsHelper.sIsDeepTraceSustainabilityEnabled) {
                    // The level is reported plus one, so an internal level 0 appears as 1 in the
                    // metric.
                    SustainabilityMetricsHelper.reportDeepInstrumentationMetrics(ClassSettingsApplier.fInstrumentedMethodsCount.get(),
                                                                                 ClassSettingsApplier.getTotalNumberOfAnalyzedMethods(),
                                                                                 DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.size(),
                                                                                 ClassSettingsApplier.analysedMapSize.get(),
                                                                                 LevelChangeChecker.getCurrentInstrumentationLevelAfterProcessingStarted() + 1,
                                                                                 ClassSettingsApplier.numClassesProcessed.longValue());
                    // getAndSet(0) restarts the count for the next interval. Any class processed
                    // between reading longValue and this reset is dropped from both intervals.
                    ClassSettingsApplier.numClassesProcessed.getAndSet(0L);
                }
            }
        });
    }

    @Override
    public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode,
                                                                               String probeClassName,
                                                                               String probeMethodName,
                                                                               String probeMethodDescriptor) {
        // Starts from the fallback tracer, so a disabled deep-tracing flag or any Throwable from
        // the thread-local lookup still yields a usable tracer. Unlike the single-argument
        // overload, this one does not call startTrace.
        IMethodTracer t = IntelligentInstrumentationShim.kDesperationHelper.kDesperationTracer;
        try {
            if (DeepTraceConfigurations.fDeepTracingEnabled) {
                t = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocalTracerInstance(probeHashCode);
            }
        }
        catch (Throwable tt) {
            // Before doStartService runs, kAgent is null and the failure is swallowed without
            // logging.
            if (kAgent != null) {
                kAgent.IAgent_getModuleFeedback().error(tt.toString(), tt);
            }

        }
        return t;
    }

    @Override
    public final IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode) {
        try {
            if (DeepTraceConfigurations.fDeepTracingEnabled) {
                IMethodTracer result = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocalTracerInstance(probeHashCode);
                result.IMethodTracer_startTrace();
                return result;
            }
        }
        catch (Throwable tt) {
            if (kAgent != null) {
                kAgent.IAgent_getModuleFeedback().error(tt.toString(), tt);
            }

        }
        return DesperationIntelligentTracerHelper.kDesperationTracer;
    }

    @Override
    final public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode,
                                                                                     IWallClockDelegate clock) {
        try {
            if (DeepTraceConfigurations.fDeepTracingEnabled) {
                IMethodTracer result = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocalTracerInstance(probeHashCode,
                                                                                                                        clock);
                result.IMethodTracer_startTrace();
                return result;
            }
        }
        catch (Throwable tt) {
            if (kAgent != null) {
                kAgent.IAgent_getModuleFeedback().error(tt.toString(), tt);
            }

        }
        return DesperationIntelligentTracerHelper.kDesperationTracer;
    }

    @Override
    public IMethodTracer getIntelligentInstrumentationTracer(IMethodTracer invocationData) {
        IMethodTracer result = null;
        result = kDesperationHelper.kDesperationTracer;
        if (DeepTraceConfigurations.fDeepTracingEnabled) {
            result = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocalTracerInstance(invocationData);
        }
        return result;
    }

    @Override
    public IMethodTracer getIntelligentInstrumentationTracer(int probeHashCode,
                                                             String probeClassName,
                                                             String probeMethodName,
                                                             String probeMethodDescriptor,
                                                             Object tracedObject,
                                                             String tracerEncoding,
                                                             boolean fromAgentShim,
                                                             IParameterizedMethodTracer invocationData) {
        return null;
    }

    /**
     * Three gates, checked in order. Old-mode agent configuration always disables the service.
     * AutoProbe must be explicitly enabled, since that property defaults to false. The
     * deep-instrumentation property then decides, and it defaults to true when unset.
     */
    private boolean shouldStartService(IAgent agent) {
        if (agent.IAgent_getComponentTracer().isAgentOldMode()) {
            if (agent.IAgent_getModuleFeedback().isWarningEnabled(kModule)) {
                agent.IAgent_getModuleFeedback().warn("Intelligent instrumentation is turned off due to use of old agent configuration.");
            }
            return false;
        }

        if (!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.enable", false)) {
            if (agent.IAgent_getModuleFeedback().isWarningEnabled(kModule)) {
                agent.IAgent_getModuleFeedback().warn("Intelligent instrumentation is turned off because Introscope AutoProbe has been disabled.");
            }
            return false;
        }
        return agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled",
                                                                      true);
    }

    /**
     * Heartbeat task that activates deep instrumentation once the agent has a connected server.
     * Until then each run re-adds itself with the same delay, so it polls indefinitely rather than
     * failing.
     */
    private static class EnableIntelligentInstrumentation implements ITimestampedRunnable {

        private IntelligentInstrumentationService svc;
        private IAgent fAgent;
        Module fModule;

        public EnableIntelligentInstrumentation(IAgent agent,
                                                Module kmodule,
                                                IntelligentInstrumentationService s) {
            fAgent = agent;
            fModule = kmodule;
            svc = s;
        }

        @Override
        public void ITimestampedRunnable_execute(long nowInMillis) {
            if (!isConnectedToEM()) {
                fAgent.IAgent_getCommonHeartbeat().addBehavior(this,
                                                               "IntelligentInstrumentationService",
                                                               true,
                                                               sStartDelay,
                                                               false,
                                                               1);
                return;
            }
            // Installing this service as the shim's helper is what routes instrumented methods to
            // the tracer lookups above.
            IntelligentInstrumentationShim.getInstance().setHelper(svc);
            fAgent.IAgent_getModuleFeedback().info(kModule, "Intelligent Instrumentation Service activated");
            // Failures while setting up the level-change executor, visibility gap processor or
            // status manager are only logged at debug level. Activation still counts as done, and
            // the front-end analyzer is initialised either way.
            try {
                IntelligentInstrumentationConfig.INSTANCE.initLevelChangeExecutor();
                IntelligentInstrumentationConfig.INSTANCE.initVisibilityGapProcessor(fAgent,
                                                                                     kModule);
                IntelligentTransactionHarvesterHelper.setInstrumentationLevelChangeStatusManager(new InstrumentationLevelStatusManager());
            }
            catch (Exception e) {
                fAgent.IAgent_getModuleFeedback().debug(kModule, e.getMessage());
            }
            FrontEndCandidateAnalyzer.initialize(fAgent);
        }

        /**
         * Returns true only when a connection manager exists, it reports a connected server, and
         * that server says it is connected; any null along the way means not connected.
         */
        private boolean isConnectedToEM() {
            IsengardServerConnectionManager iscm = fAgent.IAgent_getIsengardServerConnection();
            if (iscm != null) {
                ConnectedServer svr = iscm.getConnectedServer();
                if (svr != null && svr.isConnected()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Configuration property for the worker thread count, defaulting to 100. Each value the
     * configuration manager delivers is stored in the volatile field.
     */
    private static final class IntelligentInstrumentationThreadCountProperty extends IntegerConfigurationProperty {
        volatile int value;

        IntelligentInstrumentationThreadCountProperty(IAgent agent) {
            super(kIntelligentInstrumentationThreadCountProperty,
                  Integer.valueOf(kDefaultThreadCount),
                  agent.IAgent_getModuleFeedback(),
                  kModule,
                  agent.IAgent_getStringLocalizer());
        }

        @Override
        public void set(Object newValue) {
            // The incoming value is cast to Integer and unboxed, so a non-Integer value throws
            // ClassCastException and null throws NullPointerException.
            value = (Integer) newValue;
        }
    }

    @Override
    public String[] getIntelligentInstrumentationInfoForSequentialHashCode(int value) {
        // Bounds-checked lookup by probe index. With five entries, indexes 0 to 4 return the info
        // array, while 5 or -1 return null, so callers must handle null.
        if (value >= 0 && value < DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.size())
            return DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.get(value);
        else
            return null;
    }

    @Override
    public String getMethodState(int probeIndex) {
        return DGIntelligentInstrumentationStreamMethodTracerInstance.getMethodState(probeIndex);
    }

    @Override
    public int getDeepInstrumentationId(String probeClassName,
                                        String name,
                                        String descriptor,
                                        String parameter) {
        return DGIntelligentInstrumentationStreamMethodTracerInstance.getDeepInstrumentationId(probeClassName,
                                                                                               name,
                                                                                               descriptor,
                                                                                               parameter);
    }

    @Override
    public void resetDeepInstrumentationParameter() {
        DGIntelligentInstrumentationStreamMethodTracerInstance.resetDeepInstrumentationParameter();
    }

    @Override
    public boolean isMethodTraced(IModeledClass cls,
                                  IModeledMethod m) {
        // Model class names use slashes, so "java/lang/String" becomes "java.lang.String" before
        // the lookup, together with the method name and the signature string as descriptor.
        String className = cls.getClassName().getPackageAndNameString().replace('/', '.');
        String methodName = m.getMethodName().getNameString();
        String descriptor = m.getSignature().toString();
        return DGIntelligentInstrumentationStreamMethodTracerInstance.isMethodTraced(className, methodName, descriptor);
    }

    @Override
    public boolean isMethodInstrumented(String classname,
                                        String methodname,
                                        String methodDescriptor) {
        // Passes the names straight through, so the caller must already supply the dotted class
        // name that isMethodTraced expects.
        return DGIntelligentInstrumentationStreamMethodTracerInstance.isMethodTraced(classname, methodname,
                                                                                      methodDescriptor);
    }

    @Override
    public short[] getMethodMetadata(String classname,
                                     String methodname,
                                     String methodDescriptor) {
        return AnalysedClassesMapInitializer.getMethodMetadata(classname, methodname, methodDescriptor);
    }

    @Override
    public List<short[]> getMatchingMethodMetadata(String className,
                                                   String methodName) {
        // Reflection finds every declared method with this name, so each overload is covered. For
        // example, foo(int) and foo(String) produce two descriptors, and each is looked up
        // separately. Methods with no stored metadata are skipped, and a method whose name or
        // descriptor cannot be modeled is logged and skipped rather than aborting the scan.
        ArrayList methods = getMatchingMethods(className, methodName, getAllClassesInVm());
        if (methods.size() == 0) {
            return Collections.emptyList();
        }
        List<short[]> metas = new ArrayList<short[]>(methods.size());
        for (int i = 0; i < methods.size(); i++) {
            Method m = (Method) methods.get(i);
            try {
                // The descriptor is derived from the reflected Method so that it matches the key
                // format used by the analysed-classes metadata map.
                MethodName mname = MethodName.getMethodName(m, true);
                String descriptor = mname.getMethodDescriptor().toString();
                short[] meta = getMethodMetadata(className, methodName, descriptor);
                if (meta != null) {
                    metas.add(meta);
                }
            }
            catch (InvalidMethodDescriptorException e) {
                Logger.logException(e);
            }
            catch (InvalidMethodNameException e) {
                Logger.logException(e);
            }

        }
        return metas;
    }

    @Override
    public void updateMethodScoreAndState(String classname,
                                          String methodname,
                                          String methodDescriptor,
                                          short methodScore,
                                          short methodState) {
        AnalysedClassesMapInitializer.updateMethodScoreAndState(classname, methodname, methodDescriptor, methodScore,
                                                                   methodState);
    }

    public void markMethodAsFrontendCandidate(int probeInfo,
                                              String state) {
        // Only updates the probe's state; nothing is persisted and the blacklist is not touched.
        DGIntelligentInstrumentationStreamMethodTracerInstance.setMethodState(probeInfo, state);
    }

    public void markMethodAsPseudoFrontendAndPersist(int fProbeArrayIndex,
                                                     String state) {
        // Persistence happens only when setMethodState reports a change, so an unchanged or failed
        // update writes nothing.
        if (DGIntelligentInstrumentationStreamMethodTracerInstance.setMethodState(fProbeArrayIndex, state)) {
            EntryPointPersistenceService.getInstance().persistTracing(fProbeArrayIndex);
        }
    }

    public boolean setEntryPointStateForMethod(int probeInfoIndex,
                                               String state) {
        // The state is applied first. For REJECTED, the probe's class and method names (info slots
        // 0 and 1) are also added to the blacklist. putIfAbsent leaves an existing entry in place,
        // and the return value reflects only the state update, not the blacklisting.
        boolean replaced = DGIntelligentInstrumentationStreamMethodTracerInstance.setMethodState(probeInfoIndex, state);
        if (state.equals(FrontendCandidate.FrontEndCandidateState.REJECTED.toString())) {
            // An out-of-range probe index makes this lookup return null.
            String[] methodData = getIntelligentInstrumentationInfoForSequentialHashCode(probeInfoIndex);
            fBlackListedMethods.putIfAbsent(getKey(methodData[0], methodData[1]),
                                            FrontendCandidate.FrontEndCandidateState.REJECTED);
        }
        return replaced;
    }

    /**
     * Set entry-point Status
     */
    @Override
    public boolean setEntryPointStateForMethod(String className, String methodName, String methodDescriptor,
                                               String state) {
        // Slot 1 of the method metadata holds the probe index used by the int overload. A method
        // without metadata returns false and is never blacklisted.
        short[] arr = AnalysedClassesMapInitializer.getMethodMetadata(className, methodName, methodDescriptor);
        if (arr != null) {
            return setEntryPointStateForMethod(arr[1], state);
        }
        return false;
    }

    @Override
    public void removeBadPseudoFrontend(String className,
                                        String methodName,
                                        String methodDescriptor) {
        // A class/method pair that is already blacklisted is skipped entirely, so the skip is
        // persisted and the blacklist metric reported at most once per pair. Both happen only when
        // the state change succeeds.
        if (!isMethodInRejectedState(className, methodName)) {
            if (setEntryPointStateForMethod(className, methodName, methodDescriptor,
                                            FrontendCandidate.FrontEndCandidateState.REJECTED.toString())) {
                EntryPointPersistenceService.getInstance().persistSkip(className, methodName, methodDescriptor);
                SustainabilityMetricsHelper.reportBlacklistedEntryPoint();
            }
        }
    }

    /**
     * Rejected state is looked up in the blacklist; any other state is checked
     * against the probe info of the matching methods loaded in the VM.
     */
    @Override
    public boolean isMethodInState(String classname,
                                   String methodname,
                                   String state) {
        // State comparison uses equals on the argument, so state must not be null.
        if (state.equals(FrontendCandidate.FrontEndCandidateState.REJECTED.toString())) {
            return isMethodInRejectedState(classname, methodname);
        }
        boolean retVal = false;
        // Scans each overload of the method found in the VM and stops at the first one whose probe
        // info slot 6 equals the requested state. This is the same slot that setMethodState
        // writes.
        ArrayList methods = getMatchingMethods(classname, methodname, getAllClassesInVm());
        for (int i = 0; i < methods.size(); i++) {
            Method m = (Method) methods.get(i);
            try {
                MethodName mname = MethodName.getMethodName(m, true);
                String descriptor = mname.getMethodDescriptor().toString();
                short[] meta = getMethodMetadata(classname, methodname, descriptor);
                if (meta != null) {
                    String[] probeInfo = getIntelligentInstrumentationInfoForSequentialHashCode(meta[1]);
                    if ((probeInfo != null) && state.equals(probeInfo[6])) {
                        retVal = true;
                        break;
                    }

                }
            }
            catch (InvalidMethodDescriptorException e) {
                Logger.logException(e);
            }
            catch (InvalidMethodNameException e) {
                Logger.logException(e);
            }

        }
        return retVal;
    }

    /**
     * Writes the state into slot 6 of every probe info array found for all overloads of the
     * method. The result is true whenever at least one probe matched, even if its state was
     * already the same.
     */
    public boolean setMethodState(String classname,
                                  String methodname,
                                  String state) {
        List<String[]> probes = getMatchingProbeInfo(classname, methodname);
        boolean updated = false;
        for (String[] probeInfo : probes) {
            probeInfo[6] = state;
            updated = true;
        }
        return updated;
    }

    @Override
    public void setMethodInstrumentationType(int probeInfo,
                                             String instrType) {
        DGIntelligentInstrumentationStreamMethodTracerInstance.setMethodInstrumentationType(probeInfo, instrType);
    }

    @Override
    public String getMethodInstrumentationType(int probeInfo) {
        return DGIntelligentInstrumentationStreamMethodTracerInstance.getMethodInstrumentationType(probeInfo);
    }

    public List<String[]> getMatchingProbeInfo(String className,
                                               String methodName) {
        // Chains reflection, metadata and probe index. Overloads without metadata, or whose probe
        // index is out of range, are left out, so the list can be shorter than the number of
        // overloads.
        List<short[]> metas = getMatchingMethodMetadata(className, methodName);
        if (metas.size() == 0) {
            return Collections.emptyList();
        }
        List<String[]> probes = new ArrayList<String[]>(metas.size());
        for (short[] meta : metas) {
            String[] probeInfo = getIntelligentInstrumentationInfoForSequentialHashCode(meta[1]);
            if (probeInfo != null) {
                probes.add(probeInfo);
            }
        }
        return probes;
    }

    private boolean isMethodInRejectedState(String classname,
                                            String methodname) {
        return fBlackListedMethods.containsKey(getKey(classname, methodname));
    }

    /**
     * Key for the blacklist, computed with Arrays.hashCode on the two names. For class "a" (hash
     * 97) and method "b" (hash 98): 1 becomes 31 + 97 = 128, then 31 * 128 + 98 = 4066. Different
     * pairs can share a key, and a null name contributes 0.
     */
    private Integer getKey(String classname,
                           String methodname) {
        String[] classNmethod = { classname, methodname };
        return Arrays.hashCode(classNmethod);
    }

    @Override
    public Class[] getAllClassesInVm() {
        TransformerAdministrator tAdm = kAgent.IAgent_getTransformerAdministrator();

        // The cast assumes the dynamic transformer is an AutoProbeTransformer; any other type
        // throws ClassCastException here. The class list comes from the transformer's redefinition
        // repository.
        AutoProbeTransformer dit = (AutoProbeTransformer) tAdm.getDynamicInstrumentationTransformer();

        IClassRedefinitionDelegate.IRedefinedClassRepository rep = dit.getClasses();
        return rep.getAllClassInVM();
    }

    @Override
    public boolean areMatchingMethodsTraced(String classToFind,
                                            String methodName,
                                            Class[] allClassesInVm) {
        // The tracer provider is fetched before the scan, so it needs kAgent even when the class
        // is not found.
        ITracerProviderService fTracerProvider = kAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getTracerProviderService();
        Class clazz = null;
        boolean bFound = false;
        byte[] classBytes = null;
        // Linear scan by Class.getName that stops at the first match. If several loaders hold
        // classes with the same name, only the first one in the array is checked.
        for (int i = 0; i < allClassesInVm.length; i++) {
            clazz = allClassesInVm[i];
            String name = clazz.getName();
            if (classToFind.equals(name)) {
                bFound = true;
                break;
            }
        }

        if (bFound) {
            try {
                // The class is modeled from its runtime form, and the method returns true as soon
                // as any declared method with this name, whatever its descriptor, is traced. Any
                // exception while modeling means false, with a debug message when debug logging is
                // on.
                IModeledClass runtimeClass = new DGRuntimeClass(clazz);
                Iterator<IModeledMethod> ii = runtimeClass.getAllDeclaredMethods();
                for (; ii.hasNext();) {
                    IModeledMethod m = ii.next();
                    if (m.getMethodName().getNameString().equals(methodName)) {
                        if (fTracerProvider.isTraced(m)) {
                            return true;
                        }
                    }
                }
            }
            catch (Exception e) {
                if (Logger.isDebugEnabled()) {
                    Logger.logDebugMessage("Exception while checking existing tracers for " + classToFind + "." + methodName,
                                         e);
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public ArrayList getMatchingMethods(String classToFind,
                                        String methodName,
                                        Class[] allClassesInVm) {
        ArrayList list = new ArrayList();
        // A null class array yields an empty list instead of an exception, which lets the callers
        // above treat it as "no methods".
        if (allClassesInVm == null) {
            return list;
        }
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Finding Matching Methods in VM :" + classToFind + ":" + methodName);
        }
        Class clazz = null;
        boolean bFound = false;
        for (int i = 0; i < allClassesInVm.length; i++) {
            clazz = allClassesInVm[i];
            String name = clazz.getName();
            if (classToFind.equals(name)) {
                bFound = true;
                break;
            }
        }

        if (bFound) {
            // getDeclaredMethods covers only methods the class itself declares, so inherited
            // methods with the requested name are never returned.
            Method[] methods = clazz.getDeclaredMethods();
            for (int j = 0; j < methods.length; j++) {
                if (methods[j].getName().equals(methodName)) {
                    list.add(methods[j]);
                }
            }
        }
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Matching Methods count :" + list.size());
        }
        return list;
    }

    /**
     * Creates the executor and worker on first use and then queues the redefinition. After the
     * first call, later calls reuse the same worker.
     */
    public void scheduleRedefinition(ArrayList redefineList) {
        if (fInstrumentationWorker == null) {
            startExecutor();
        }
        scheduleExecutor(redefineList);

    }

    /**
     * Names each worker thread "Agent Autoinstrumentation Worker N", with N counting up from 1,
     * and creates it through the agent's own thread factory.
     */
    static class AutoInstrumentationThreadFactory implements ThreadFactory {
        final IThreadFactory agentFactory;
        final AtomicInteger threadNumber = new AtomicInteger(1);

        AutoInstrumentationThreadFactory(IAgent agent) {
            agentFactory = agent.IAgent_getAgentThreadFactory();
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = agentFactory.IThreadFactory_createNewThread("Agent Autoinstrumentation Worker "
                                                                                 + threadNumber.getAndIncrement(),
                                                                             r);
            return t;
        }
    }

    /**
     * A single-thread scheduled executor runs all redefinition work serially, and the worker gets
     * a reference to the same executor. Calling this again replaces both fields.
     */
    public void startExecutor() {
        executor = Executors.newSingleThreadScheduledExecutor(new AutoInstrumentationThreadFactory(kAgent));
        fInstrumentationWorker = new AutoInstrumentationWorker(kAgent, kModule, executor,
                                                                        AutoInstrumentationWorker.WorkerType.AUTOFRONTEND);
    }

    /**
     * The list is set on the worker by a task queued just ahead of its run. With zero delay on a
     * single thread, runs happen one at a time in submission order.
     */
    public void scheduleExecutor(ArrayList redefineList) {
        // The list is captured as a final local so the anonymous setter task can hand it to the
        // worker when it runs. The executor must already exist, so startExecutor has to run first.
        final ArrayList classesToRedefine = redefineList;
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                fInstrumentationWorker.setClassesToRedefine(classesToRedefine);
            }
        }, 0, TimeUnit.SECONDS);
        executor.schedule(fInstrumentationWorker, 0, TimeUnit.SECONDS);
    }

    public boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers,
                                          String metricPrefix) {
        // Each trigger is logged only when trace is enabled inside debug. The result of
        // AutoTracingHelper is returned unchanged, with a debug note when it is false.
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Setting auto tracing triggers.");
            if (kAgent.IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
                for (int i = 0; i < triggers.length; i++) {
                    kAgent.IAgent_getModuleFeedback().trace(kModule, "[" + i + "]: " + triggers[i]);
                }
            }
        }
        boolean result = AutoTracingHelper.setAutoTracingTriggers(triggers, metricPrefix);
        if (!result && kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Failed to set auto tracing triggers.");
        }
        return result;
    }

    /**
     * Mirror of setAutoTracingTriggers: the same logging gates, then the clear result from
     * AutoTracingHelper is returned unchanged.
     */
    public boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers,
                                            String metricPrefix) {
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Clearing auto tracing triggers.");
            if (kAgent.IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
                for (int i = 0; i < triggers.length; i++) {
                    kAgent.IAgent_getModuleFeedback().trace(kModule, "[" + i + "]: " + triggers[i]);
                }
            }
        }
        boolean result = AutoTracingHelper.clearAutoTracingTriggers(triggers, metricPrefix);
        if (!result && kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Failed to clear auto tracing triggers.");
        }
        return result;
    }

    /**
     * Removes every trigger through AutoTracingHelper; only the start is logged, not the outcome.
     */
    public boolean clearAllAutoTracingTriggers() {
        if (kAgent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
            kAgent.IAgent_getModuleFeedback().debug(kModule, "Clearing all auto tracing triggers.");
        }
        return AutoTracingHelper.clearAllAutoTracingTriggers();
    }
    
    /**
     * All flag methods synchronize on the class, so each read-modify-write of the shared word is
     * atomic. For example, setting 0b0101 and then clearing 0b0001 leaves 0b0100.
     */
    public static synchronized void setBitMask(int mask) {
        flags |= mask;
    }

    public static synchronized void clearBitMask(int mask) {
        flags &= ~mask;
    }

    /**
     * True when any bit of the mask is set, not all of them. With flags 0b0100, mask 0b0110 gives
     * true and mask 0b0011 gives false.
     */
    public static synchronized boolean isMaskSet(int mask) {
        return (flags & mask) != 0;
    }

    /**
     * @return The current given value of all flags that have been set.
     */
    public static synchronized int currentFlagValue() {
        return flags;
    }
}
