/*
 * Wraps another IAgent and forwards calls to it unchanged, so a subclass can alter single
 * behaviours by overriding only the methods it cares about. The static factory returns one such
 * subclass, a private nested one that answers the localizer query with its own localizer while all
 * other calls still reach the wrapped agent. The delegate is fixed at construction and asserted
 * non-null. The two trace-controller getters are final and cannot be overridden, and isTestAgent
 * is the one query that answers by itself instead of asking the delegate.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.connection.IAgentMetricCalculatorService;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.event.EventAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.subscription.ISubscriberAdministrator;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.transactiontrace.ExtensionsTraceController;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.security.ProtectionDomain;

public class AgentAdapter implements IAgent {

    /**
     * A null delegate or localizer trips the constructor assertions. Wrappers can be stacked by
     * passing one adapter as the delegate of another, and in that case the outermost localizer is
     * the one callers see.
     */
    public static final IAgent createAdapter(IAgent delegate, IStringLocalizer localizer) {
        return (new CustomLocalizerAgent(delegate, localizer));
    }


    /**
     * Assigned once in the constructor and never reassigned, so every forwarding method reaches
     * the same wrapped agent for the whole life of the adapter.
     */
    private final IAgent fDelegate;


    public AgentAdapter(IAgent delegate) {

        // Every method below dereferences fDelegate without a further check, so this assertion is
        // the only guard on that invariant.
        Assertion.wilyAssert(delegate != null);
        fDelegate = delegate;
    }


    /**
     * The adapter keeps no state besides fDelegate, so the effect of this call depends entirely on
     * the wrapped agent.
     */
    public void IAgent_setRecordingEnabled(boolean isEnabled) {

        fDelegate.IAgent_setRecordingEnabled(isEnabled);
    }


    /**
     * Like the other getters, this one returns the delegate's object on every call without caching
     * it, so a value that changes in the delegate shows through on the next call.
     */
    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {

        return (fDelegate.IAgent_getDataAccumulatorFactory());
    }


    public IDnsService IAgent_getDnsService() {

        return (fDelegate.IAgent_getDnsService());
    }


    public IConcurrentMapFactory IAgent_getConcurrentMapFactory() {

        return (fDelegate.IAgent_getConcurrentMapFactory());
    }


    public IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory() {
        return (fDelegate.IAgent_getConcurrentLinkedQueueFactory());
    }


    public ServiceAdministrator IAgent_getServiceAdministrator() {

        return (fDelegate.IAgent_getServiceAdministrator());
    }


    public ExtensionAdministrator IAgent_getExtensionAdministrator() {

    	return (fDelegate.IAgent_getExtensionAdministrator());
    }


    public TracerAdministrator IAgent_getTracerAdministrator() {

        return (fDelegate.IAgent_getTracerAdministrator());
    }


    public EventAdministrator IAgent_getEventAdministrator() {

        return (fDelegate.IAgent_getEventAdministrator());
    }


    public ISubscriberAdministrator IAgent_getSubscriberAdministrator() {

        return (fDelegate.IAgent_getSubscriberAdministrator());
    }


    public TransformerAdministrator IAgent_getTransformerAdministrator() {

        return (fDelegate.IAgent_getTransformerAdministrator());
    }


    public EnvironmentAdministrator IAgent_getEnvironmentAdministrator() {

        return (fDelegate.IAgent_getEnvironmentAdministrator());
    }


    public ConfigurationManager IAgent_getConfigurationManager() {

        return (fDelegate.IAgent_getConfigurationManager());
    }


    public IResource IAgent_getConfigurationResource() {

        return (fDelegate.IAgent_getConfigurationResource());
    }


    /**
     * Declared final, so no subclass, CustomLocalizerAgent included, can intercept this lookup; it
     * always reaches the delegate.
     */
    public final TransactionTraceController IAgent_getTransactionTraceController() {

        return (fDelegate.IAgent_getTransactionTraceController());
    }
    
    /**
     * Also final, for the same reason as the transaction trace controller getter above.
     */
    public final ExtensionsTraceController IAgent_getExtensionsTraceController() {

        return (fDelegate.IAgent_getExtensionsTraceController());
    }


    public Module IAgent_getModule() {

        return (fDelegate.IAgent_getModule());
    }


    public IModuleFeedbackChannel IAgent_getModuleFeedback() {

        return (fDelegate.IAgent_getModuleFeedback());
    }


    /**
     * CustomLocalizerAgent overrides this method; only a plain adapter takes the localizer from
     * the delegate.
     */
    public IStringLocalizer IAgent_getStringLocalizer() {

        return (fDelegate.IAgent_getStringLocalizer());
    }


    public IndexedProperties IAgent_getIndexedProperties() {

        return (fDelegate.IAgent_getIndexedProperties());
    }


    public IntervalHeartbeat IAgent_getCommonHeartbeat() {

        return (fDelegate.IAgent_getCommonHeartbeat());
    }


    public IntervalHeartbeat IAgent_getAsyncInstrumentationHeartbeat() {

        return (fDelegate.IAgent_getAsyncInstrumentationHeartbeat());
    }


    public IntervalHeartbeat IAgent_getConfigHeartbeat() {

        return (fDelegate.IAgent_getConfigHeartbeat());
    }


    public IntervalHeartbeat IAgent_getThreadMonitorHeartbeat() {

        return (fDelegate.IAgent_getThreadMonitorHeartbeat());
    }


    public IExecutionQueue IAgent_getSharedAsyncQueue() {

        return (fDelegate.IAgent_getSharedAsyncQueue());
    }


    public ComponentTracer IAgent_getComponentTracer() {

        return (fDelegate.IAgent_getComponentTracer());
    }


    public MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator() {

        return (fDelegate.IAgent_getMetricRecordingAdministrator());
    }


    /**
     * This six-argument overload forwards to the delegate's six-argument form, not to the
     * clock-delegate variant further down. The arguments keep their original order.
     */
    public IMethodTracer IAgent_loadTracer(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding) {

        return (fDelegate.IAgent_loadTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding));
    }


    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding) {

        return (fDelegate.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding));
    }


    public void IAgent_noticeEvent(String probeClassName, String probeMethodName, String probeMethodDescriptor, String eventNoticingClass, String eventType, Object eventSpecificReference, String eventSpecificData, String eventSpecificData2) {

        fDelegate.IAgent_noticeEvent(probeClassName, probeMethodName, probeMethodDescriptor, eventNoticingClass, eventType, eventSpecificReference, eventSpecificData, eventSpecificData2);
    }


    public void IAgent_transformAssembly(int assemblyID, String assemblyPath) {

        fDelegate.IAgent_transformAssembly(assemblyID, assemblyPath);
    }


    /**
     * Returns the delegate's bytes exactly as given; the adapter adds no transformation of its own
     * and does not inspect classBytes.
     */
    public byte[] IAgent_transformClass(boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes) {

        return (fDelegate.IAgent_transformClass(classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain, classBytes));
    }


    public byte[] IAgent_transformMethod(IModeledClass modeledClass, IModeledMethod modeledMethod, byte[] methodBytes, Object contextCallback) {

        return (fDelegate.IAgent_transformMethod(modeledClass, modeledMethod, methodBytes, contextCallback));
    }


    public boolean IAgent_isMetricShutOff(AgentMetric metric) {

        return (fDelegate.IAgent_isMetricShutOff(metric));
    }


    public void IAgent_writeDebugInfo(IModuleFeedbackChannel channel) {

        fDelegate.IAgent_writeDebugInfo(channel);
    }


    /**
     * The three report methods pass the message and throwable through unchanged, and any handling
     * of a null throwable is left to the delegate.
     */
    public void IAgent_safeReportError(String message, Throwable t) {

        fDelegate.IAgent_safeReportError(message, t);
    }


    public void IAgent_safeReportInfo(String message, Throwable t) {

        fDelegate.IAgent_safeReportInfo(message, t);
    }


    public void IAgent_safeReportWarning(String message, Throwable t) {

        fDelegate.IAgent_safeReportWarning(message, t);
    }


    /**
     * The listener is registered on the delegate, so it can later be removed through any path that
     * reaches the same agent, not only through this adapter.
     */
    public void IAgent_addNameChangeListener(INameChangeListener listener) {

        fDelegate.IAgent_addNameChangeListener(listener);
    }


    public void IAgent_removeNameChangeListener(INameChangeListener listener) {

        fDelegate.IAgent_removeNameChangeListener(listener);
    }


    public void IAgent_queueEvent(TransactionComponentData event) {

        fDelegate.IAgent_queueEvent(event);
    }


    public Object substituteResult(Object sampleTracedObject, Object origResult, String substituterName) {

        return (fDelegate.substituteResult(sampleTracedObject, origResult, substituterName));
    }


    public boolean IAgent_isLogFileAutoNamingEnabled() {

        return (fDelegate.IAgent_isLogFileAutoNamingEnabled());
    }


    public boolean IAgent_isIsengardEnabled() {

        return (fDelegate.IAgent_isIsengardEnabled());
    }


    public String IAgent_getName() {

        return (fDelegate.IAgent_getName());
    }


    public String[] IAgent_getHostProcessAgentTriplet() {

        return (fDelegate.IAgent_getHostProcessAgentTriplet());
    }


    public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {

        return (fDelegate.IAgent_getIsengardServerConnection());
    }


    public IOverheadManager IAgent_getOverheadManager() {

        return (fDelegate.IAgent_getOverheadManager());
    }


    /**
     * The debug getter and setter both go to the delegate; the adapter stores no copy of the flag,
     * so it cannot fall out of step with the wrapped agent.
     */
    public ATimeslicedValue[] debug_retrieveCurrentValues(AgentMetric attribute) {

        return (fDelegate.debug_retrieveCurrentValues(attribute));
    }


    public boolean debug_isRetrievingValues() {

        return (fDelegate.debug_isRetrievingValues());
    }


    public void debug_setRetrievingValues(boolean flip) {

        fDelegate.debug_setRetrievingValues(flip);
    }


    /**
     * Reachable only through createAdapter. It replaces only the localizer answer and inherits
     * forwarding for every other call.
     */
    private static final class CustomLocalizerAgent extends AgentAdapter {

        private final IStringLocalizer fLocalizer;


        public CustomLocalizerAgent(IAgent delegate, IStringLocalizer localizer) {

            // super(delegate) must run first, so a null delegate is checked before the localizer
            // is.
            super(delegate);

            Assertion.wilyAssert(localizer != null);
            fLocalizer = localizer;
        }


        /**
         * Returns fLocalizer without consulting the delegate, even if the delegate's own localizer
         * changes later.
         */
        public IStringLocalizer IAgent_getStringLocalizer() {

            return (fLocalizer);
        }
    }


    /**
     * The helper is added to the delegate, so it takes effect wherever that agent's cross-process
     * data handling runs.
     */
    public void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper platformCrossProcessDataHelper) {
        fDelegate.addCrossProcessDataHelper(platformCrossProcessDataHelper);
    }


    @Override
    public IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator() {
        return fDelegate.getBlameStackFeatureAdministrator();
    }


    @Override
    public void setNewTransport(IServerConnectionManager transportManager) {
        fDelegate.setNewTransport(transportManager);
    }


    @Override
    public void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener) {
        fDelegate.IAgent_addNegotiatedNameChangeListener(listener);
    }


    @Override
    public void IAgent_removeNegotiatedNameChangeListener(INameChangeListener listener) {
        fDelegate.IAgent_removeNegotiatedNameChangeListener(listener);
    }


    /**
     * Event and configuration listeners are likewise registered on and removed from the delegate,
     * so the adapter holds no listener lists of its own.
     */
    @Override
    public void addEventListener(IEventListener eventListener) {
        fDelegate.addEventListener(eventListener);
    }
    
    
    @Override
    public void addConfigurationListener(IConfigurationListener configurationListener) {
        fDelegate.addConfigurationListener(configurationListener);
    }
    
    
    @Override
    public void removeConfigurationListener(IConfigurationListener configurationListener) {
        fDelegate.removeConfigurationListener(configurationListener);
    }


    /**
     * Returns the constant false instead of asking the delegate, so any agent seen through an
     * adapter reports false here whatever the wrapped agent would answer.
     */
    @Override
    public boolean isTestAgent() {
        return false;
    }


    @Override
    public IGuaranteedCounter IAgent_getGuaranteedCounter() {

        return (fDelegate.IAgent_getGuaranteedCounter());
    }


    @Override
    public IThreadFactory IAgent_getAgentThreadFactory() {
        return fDelegate.IAgent_getAgentThreadFactory();
    }


    @Override
    public IAtomicNumberFactory IAgent_getAtomicNumberFactory() {
        return fDelegate.IAgent_getAtomicNumberFactory();
    }


    /**
     * The delegate supplies the time, so timings read through the adapter use the same clock as
     * the wrapped agent.
     */
    @Override
    public long getNanoTime() {
        return fDelegate.getNanoTime();
    }


    /**
     * The setter and getter both act on the delegate, so the getter returns whatever recorder the
     * delegate holds, including one set without going through this adapter.
     */
    @Override
    public void setBoundaryDetectionTraceRecorder(TraceRecorder traceRecorder) {
        fDelegate.setBoundaryDetectionTraceRecorder(traceRecorder);
    }


    @Override
    public TraceRecorder getBoundaryDetectionTraceRecorder() {
        return fDelegate.getBoundaryDetectionTraceRecorder();
    }


    /**
     * This seven-argument overload passes the clock delegate through to the delegate's matching
     * overload and never falls back to the six-argument form.
     */
    @Override
    public IMethodTracer IAgent_loadTracer(int probeHashCode, String probeClassName, String probeMethodName,
            String probeMethodDescriptor, Object tracedObject, String tracerEncoding, IWallClockDelegate clockDelegate) {
        return fDelegate.IAgent_loadTracer(probeHashCode, probeClassName, probeMethodName,
                                           probeMethodDescriptor, tracedObject, tracerEncoding, clockDelegate);
    }


    @Override
    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, String probeClassName, String probeMethodName,
            String probeMethodDescriptor, Object tracedObject, String tracerEncoding, IWallClockDelegate clockDelegate) {
        return fDelegate.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName,
                probeMethodDescriptor, tracedObject, tracerEncoding, clockDelegate);
    }


    @Override
    public void addTransactionTraceEventPostProcessor(IEventListener eventProcessor) {
        fDelegate.addTransactionTraceEventPostProcessor(eventProcessor);
    }
	
	@Override
	public KAgentConstants.EAgentType IAgent_getType() {
		return fDelegate.IAgent_getType();
	}

	/**
	 * Returns whatever the delegate's setter returns; the adapter neither keeps nor compares the
	 * service it passes on.
	 */
	@Override
	public IAgentMetricCalculatorService IAgent_setAgentCalculatorService(IAgentMetricCalculatorService agentMetricCalculatorService) {
		return fDelegate.IAgent_setAgentCalculatorService(agentMetricCalculatorService);
	}

	@Override
	public IAgentMetricCalculatorService IAgent_getAgentCalculatorService() {
		return fDelegate.IAgent_getAgentCalculatorService();
	}
}
