/*
 * Declares the agent services, extending agent.main.IAgent, that tracers and other components
 * reach through one agent object: accessors for administrators, heartbeats, queues, factories and
 * feedback channels, and operations for loading tracers, transforming classes, reporting problems
 * and managing listeners. Components hold an IAgent and take their collaborators from it.
 * ConcurrentAgentMetricPool, for example, takes its feedback channel, backing map and metric
 * counter from this interface in its constructor.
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

import java.security.ProtectionDomain;

/**
 * The agent API used by tracers and other agent components.
 */
public interface IAgent extends agent.main.IAgent {

	/**
	 * No matching getter is declared on this interface, so this setting can be written here but
	 * not read back.
	 */
	public void IAgent_setRecordingEnabled(boolean b);
	public EnvironmentAdministrator IAgent_getEnvironmentAdministrator();
	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory();
	public IDnsService IAgent_getDnsService();
	/**
	 * Supplies named concurrent maps. ConcurrentAgentMetricPool asks for the map named
	 * AgentMetricPool and casts the result to IConcurrentMap, so an implementation must return
	 * that type for that name.
	 */
	public IConcurrentMapFactory IAgent_getConcurrentMapFactory();
	public IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory();

	/**
	 * 
	 * @return The agent's ServiceAdministrator
	 */
	public ServiceAdministrator IAgent_getServiceAdministrator();

	/**
	 * 
	 * @return The agent's ExtensionAdministrator
	 */
	public ExtensionAdministrator IAgent_getExtensionAdministrator();

	/**
	 * 
	 * @return The agent's TracerAdministrator
	 */
	public TracerAdministrator IAgent_getTracerAdministrator();

	/**
	 * 
	 * @return The agent's EventAdministrator
	 */
	public EventAdministrator IAgent_getEventAdministrator();

	
	/**
	 * 
	 * @return The agent's SubscriberAdministrator
	 */
	public ISubscriberAdministrator IAgent_getSubscriberAdministrator();

	/**
	 * 
	 * @return The agent's TransformerAdministrator
	 */
	public TransformerAdministrator IAgent_getTransformerAdministrator();

	/**
	 * 
	 * @return The agent's ConfigurationManager
	 */
	public ConfigurationManager IAgent_getConfigurationManager();

	/**
	 * 
	 * @return The agent's configuration resource
	 */
	public IResource IAgent_getConfigurationResource();

	/**
	 * 
	 * @return The agent's TransactionTraceController
	 */
	public TransactionTraceController IAgent_getTransactionTraceController();

	/**
	 * 
	 * @return The agent's ExtensionsTraceController
	 */
	public ExtensionsTraceController IAgent_getExtensionsTraceController();

	/**
	 * 
	 * @return The agent's Module
	 */
	public Module IAgent_getModule();

	/**
	 * 
	 * @return The agent's ModuleFeedbackChannel for logging/auditing.
	 */
	public IModuleFeedbackChannel IAgent_getModuleFeedback();

	/**
	 * 
	 * @return The agent's internationalization string localizer
	 */
	public IStringLocalizer IAgent_getStringLocalizer();

	/**
	 * 
	 * @return The agent's indexed properties
	 */
	public IndexedProperties IAgent_getIndexedProperties();

	/**
	 * 
	 * @return The agent's common IntervalHeartbeat
	 */
	public IntervalHeartbeat IAgent_getCommonHeartbeat();

	/**
	 * 
	 * @return The agent's async instrumentation heartbeat
	 */
	public IntervalHeartbeat IAgent_getAsyncInstrumentationHeartbeat();

	/**
	 * 
	 * @return The agent's configuration IntervalHeartbeat
	 */
	public IntervalHeartbeat IAgent_getConfigHeartbeat();

	/**
	 * 
	 * @return The agent's thread monitor IntervalHeartbeat
	 */
	public IntervalHeartbeat IAgent_getThreadMonitorHeartbeat();

	/**
	 * 
	 * @return The agent's shared async queue
	 */
	public IExecutionQueue IAgent_getSharedAsyncQueue();

	/**
	 * 
	 * @return The agent's ThreadFactory
	 */
	public IThreadFactory IAgent_getAgentThreadFactory();

	/**
	 * 
	 * @return The agent's ComponentTracer
	 */
	public ComponentTracer IAgent_getComponentTracer();

	/**
	 * 
	 * @return The agent's MetricRecordingAdministrator
	 */
	public MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator();

	/**
	 * Loads an interval-timing tracer for instrumentation.
	 * @return IMethodTracer.
	 */
	public IMethodTracer IAgent_loadTracer(int tracerType, String resourceName, String elementName, String operationName, Object normalizedLoadDescription, String metricURL);
	/**
	 * Adds an IWallClockDelegate after the same six parameters, in the same order, as the overload
	 * above.
	 */
	public IMethodTracer IAgent_loadTracer(int tracerType, String resourceName, String elementName, String operationName, Object normalizedLoadDescription, String metricURL, IWallClockDelegate wallClockDelegate);

	/**
	 * Parameterized counterpart of IAgent_loadTracer with the identical parameter list, returning
	 * IParameterizedMethodTracer instead of IMethodTracer.
	 */
	public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int tracerType, String resourceName, String elementName, String operationName, Object normalizedLoadDescription, String metricURL);
	/**
	 * Parameterized loader with an IWallClockDelegate, matching the seven-argument
	 * IAgent_loadTracer.
	 */
	public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int tracerType, String resourceName, String elementName, String operationName, Object normalizedLoadDescription, String metricURL, IWallClockDelegate wallClockDelegate);
	
	/**
	 * Notices an event that occurred in the agent.
	 */
	public void IAgent_noticeEvent(String eventCategory, String eventMessage, String associatedException,
						String eventQualifier, String whereItHappened, Object whichWorkUnit, String arbitraryPayload, String transactionID);

	//	---------- *** Start Transformer/Aspect related calls *** ----------------

	public void IAgent_transformAssembly(int taskcode, String configFileName);

	/**
	 * After the leading boolean flag, the parameters follow the order of
	 * java.lang.instrument.ClassFileTransformer.transform: loader, class name, class being
	 * redefined, protection domain and class bytes.
	 */
	public byte[] IAgent_transformClass(boolean isRetransformOp, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer);
	
	/**
	 * Declared without public, but interface methods are implicitly public, so its visibility is
	 * the same as that of its neighbours.
	 */
	byte[] IAgent_transformMethod(IModeledClass tracedClass, IModeledMethod moifiedMethod, byte[] tracerBytes, Object tracerData);
	
	public boolean IAgent_isMetricShutOff(AgentMetric metric);
	
	//	---------- *** End of Transformer/Aspect related calls *** ----------------

	/**
	 * Writes debug information to the given feedback channel.
	 * @param mc
	 */
	public void IAgent_writeDebugInfo(IModuleFeedbackChannel mc);
	
	/**
	 * All three safeReport methods take a UI message id and a Throwable and differ only in the
	 * level named in their method names.
	 */
	public void IAgent_safeReportError(String messageIdFromUI, Throwable exception);
	public void IAgent_safeReportInfo(String messageIdFromUI, Throwable exception);
	public void IAgent_safeReportWarning(String messageIdFromUI, Throwable exception);
	
	/**
	 * These four form two separate listener registrations, one for plain name changes and one for
	 * negotiated name changes, each with its own add and remove method taking INameChangeListener.
	 */
	public void IAgent_addNameChangeListener(INameChangeListener nameChangeListener);
	public void IAgent_removeNameChangeListener(INameChangeListener nameChangeListener);
	public void IAgent_addNegotiatedNameChangeListener(INameChangeListener nameChangeListener);
	public void IAgent_removeNegotiatedNameChangeListener(INameChangeListener nameChangeListener);

	/**
	 * Takes a whole TransactionComponentData, unlike IAgent_noticeEvent, which receives an event
	 * as separate strings plus a work-unit object.
	 */
	public void IAgent_queueEvent(TransactionComponentData transactionComponentData);

	/**
	 * Takes and returns untyped Objects, so callers cast the returned value to the type they need.
	 */
	public Object substituteResult(Object originalResult, Object substitute, String description);

	public boolean IAgent_isIsengardEnabled();

	
	
	public boolean IAgent_isLogFileAutoNamingEnabled();
	public IsengardServerConnectionManager IAgent_getIsengardServerConnection();
	public String IAgent_getName();
	/**
	 * Returns a constant of the EAgentType type nested in KAgentConstants.
	 */
	public KAgentConstants.EAgentType IAgent_getType();
	/**
	 * @return {host_name, process_name, agent_name}
	 */
	public String[] IAgent_getHostProcessAgentTriplet();
	/**
	 * 
	 * @param crossProcDataHelper
	 */
	
	public void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper crossProcDataHelper);
	public IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator();
	
	/**
	 * 
	 * @return the current IOverhead manager
	 */
	public IOverheadManager IAgent_getOverheadManager();
	
	/**
	 * Only a setter for the connection manager is declared here; no getter for it is part of this
	 * interface.
	 */
	public void setNewTransport(IServerConnectionManager connectionManager);
	/**
	 * Add a configuration listener
	 */
	public void addConfigurationListener(IConfigurationListener configurationListener);
	/**
	 * Remove a configuration listener
	 */
	public void removeConfigurationListener(IConfigurationListener configurationListener);
	/**
	 * Together with the two methods below, this forms a debug group: a flag that can be read and
	 * set, and a retrieval of the current timesliced values for one metric.
	 */
	public ATimeslicedValue[] debug_retrieveCurrentValues(AgentMetric agentMetric);
	public boolean debug_isRetrievingValues();
	public void debug_setRetrievingValues(boolean retrievingVals);
	/**
	 * Adds a listener for noticed agent events
	 * @param eventListener
	 */
	public void addEventListener(IEventListener eventListener);
	/**
	 * Adds a post processor for transaction trace events
	 * @param iEventListener
	 */
	public void addTransactionTraceEventPostProcessor(IEventListener iEventListener);

	public boolean isTestAgent();
	/**
	 * ConcurrentAgentMetricPool uses this counter to track its metric count against the clamp and
	 * calls getAndSet, peek, next and prev on it, so an implementation must support all four.
	 */
	public IGuaranteedCounter IAgent_getGuaranteedCounter();
	public IAtomicNumberFactory IAgent_getAtomicNumberFactory();
	
	public long getNanoTime();
	/**
	 * Paired with getBoundaryDetectionTraceRecorder below; both use the TraceRecorder type.
	 */
	public void setBoundaryDetectionTraceRecorder(TraceRecorder traceRecorder);

	public TraceRecorder getBoundaryDetectionTraceRecorder();

	/**
	 * Although it is a setter, this returns an IAgentMetricCalculatorService; the interface does
	 * not say which instance is returned.
	 */
	public IAgentMetricCalculatorService IAgent_setAgentCalculatorService(IAgentMetricCalculatorService service);
	
	public IAgentMetricCalculatorService IAgent_getAgentCalculatorService();
}
