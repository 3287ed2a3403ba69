/*
 * Builds an agent that loads extensions, sets up the tracer, event, subscriber,
 * result-substitution, service, transformer and environment administrators, and sends metrics and
 * transactions to a server through a connection manager. The constructor creates these parts and a
 * metric-aging heartbeat. doPostConstructionInitialize then loads logging, starts naming,
 * registers services and starts that heartbeat. doPostAgentNamingInitialization opens the Isengard
 * connection, either at once or after polling for an application name. The volatile
 * fServerConnection is read by the reporting, naming and shutdown paths, and most of them do
 * nothing or return a fallback while it is null.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.IMetricDataListener;
import com.dorratra.introscope.agent.beans.autotracing.AutoTracingTriggerServiceBean;
import com.dorratra.introscope.agent.beans.remoteconfiguration.AgentRemoteConfigurationBean;
import com.dorratra.introscope.agent.beans.resource.AgentResourceBean;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.config.ConfigLoggingService;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IAgentHarvester;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.debug.DebugService;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.event.EventAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.IExtensionLocatorPolicy;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.recording.RemoveMetricDataWatcher;
import com.dorratra.introscope.agent.resultsub.ResultSubstitutionAdministrator;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.stalls.StallService;
import com.dorratra.introscope.agent.subscription.ISubscriberAdministrator;
import com.dorratra.introscope.agent.subscription.SubscriberAdministrator;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.util.AgentJarPathFinder;
import com.dorratra.introscope.agent.util.AgentResourceClassLoader;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.IAtomicNumber;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.INanoTimeProvider;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.IAsynchFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class EnterpriseAgent extends ACommonAgent implements IServerConnectionObserver, IAgentHarvester
{

	/**
	 * Derives the agent name with makeAgentName and passes it on in the main class name slot, so
	 * the process name is derived from it too. With no process-name property set, com.x.Main
	 * becomes "com.x.Main Agent" and the process name becomes "Main Agent". Because makeAgentName
	 * never returns null, this path never takes initProcessName's null-main-class branch.
	 */
	public EnterpriseAgent(AApplicationFeedbackChannel agentShimFeedback, String mainClassName, IExtensionLocatorPolicy extensionLocator)
			throws BadlyFormedNameException
	{
		this(agentShimFeedback, makeAgentName(mainClassName), extensionLocator, makeStringLocalizer(agentShimFeedback), null);
	}
	
	/**
	 * Order matters here. super(...) must set up the properties and the metric recording
	 * administrator before initProcessName and the watcher read them. Extensions are loaded before
	 * the administrators are built. The metric-aging heartbeat is only created here and is started
	 * in doPostConstructionInitialize. Each construction overwrites the jmxCorId system property
	 * with a fresh random UUID.
	 */
	public EnterpriseAgent(AApplicationFeedbackChannel agentShimFeedback, String mainClassName, IExtensionLocatorPolicy extensionLocator, IStringLocalizer stringLocalizer, 
			IntervalHeartbeat removeMetricDataHeartbeat)
	{
		super(agentShimFeedback, stringLocalizer, mainClassName, removeMetricDataHeartbeat, extensionLocator);
		
		// Assigned only after super(...) returns, so the field is null until then;
		// IAgent_isLogFileAutoNamingEnabled checks for this.
		fAgentNamingPolicy = new EnterpriseAgentNamingPolicy(this);
		
		fProcessName = initProcessName(mainClassName);
		fRemoveMetricDataHeartbeat = createRemoveMetricDataHeartbeat();
		// If heartbeat creation failed, the heartbeat is null and this call creates nothing.
		createRemoveMetricDataWatcher(fRemoveMetricDataHeartbeat, getMetricRecordingAdministrator());
		
		fExtensionAdministrator.initialLoadExtensions();
		
		fTracerAdministrator = new TracerAdministrator(this);
		fEventAdministrator = new EventAdministrator(this);
		fSubscriberAdministrator = new SubscriberAdministrator(this);
		resultSubstitutionAdministrator = new ResultSubstitutionAdministrator(this);
		fServiceAdministrator = new ServiceAdministrator(this);
		fTransformerAdministrator = new TransformerAdministrator(this);
		fEnvironmentAdministrator = new EnvironmentAdministrator(this);
		
		errorReportingService  = new ErrorReportingService();
		configLoggingService = new ConfigLoggingService();
		stallService = new StallService();
		
		//Setting correlation id as soon as agent comes up
		System.setProperty("jmxCorId",UUID.randomUUID().toString());

		
		getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Startup_Complete_Message"));
	}

	/**
	 * Returns "Agent" for null, returns a name already ending in "Agent" unchanged (for example
	 * "MyAgent"), and otherwise appends " Agent", so "Main" becomes "Main Agent".
	 */
	private static String makeAgentName(String mainClassName)
	{
		if (mainClassName == null)
		{
			return "Agent";
		}
		if (mainClassName.endsWith("Agent"))
		{
			return mainClassName;
		}
		// else
		return new StringBuilder().append(mainClassName).append(" ").append("Agent").toString();
	}

	/**
	 * Copies the common agent bundle list into an array one slot longer and puts the enterprise
	 * release strings bundle in the last slot. The localizer is built over the whole array.
	 */
	private static IStringLocalizer makeStringLocalizer(IModuleFeedbackChannel agentShimFeedback)
	{
		
		String[] coreList = getCommonAgentResourceBundleList();
		String[] entireList = new String[coreList.length + 1];
		System.arraycopy(coreList, 0, entireList, 0, coreList.length);
		entireList[coreList.length] = EnterpriseAgentReleaseStringsClassName;
		IStringLocalizer result = new MultipleResourceBundleStringLocalizer(
				agentShimFeedback, AgentResourceClassLoader.getInstance(),
				entireList, false);
		return result;
	}
	
	/**
	 * Called after the agent class has been constructed. 
	 * Note: Some things cannot initialize properly until this method has been called.
	 */
	protected void doPostConstructionInitialize()
	{
		super.doPostConstructionInitialize();
		
		// Runs before the naming and service registrations below, so their log output goes through
		// the loaded configuration.
		loadLogConfiguration();
		

		fAgentNamingPolicy.nameAgentAsync();
		ServiceAdministrator serviceAdministrator = getServiceAdministrator();
		configLoggingService.registerAsync(this, serviceAdministrator);
		serviceAdministrator.loadServicePlugins(this);
		errorReportingService.registerAsync(this, serviceAdministrator);
		stallService.registerAsync(this, serviceAdministrator);
		
		// The heartbeat is null when the constructor failed to create it. A failure to start it is
		// logged and does not stop the rest of this initialization.
		if (fRemoveMetricDataHeartbeat != null)
		{
			try
			{
				fRemoveMetricDataHeartbeat.start();
			} catch (RuntimeException re)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Start_Remove_Metric_Data_Heartbeat_Failed"));
			}
		}
		CrossProcessCorrelationAdmin.initializeProperties(this);
		
		this.IAgent_getServiceAdministrator().registerServiceAsync(this, "Sustainability Service", new SustainabilityService("Sustainability Service"), new HashMap());
		
		// Cleared last, after every service above has been registered.
		if (fExtensionAdministrator.getOptionalExtensionManager() != null){
			fExtensionAdministrator.getOptionalExtensionManager().setLoadingFlag(false);
		}
		
	}
	
	/**
	 * Registers an InitIsengardService synchronously. Its doStartService calls initIsengard only
	 * if setNewTransport has not claimed the transport flag. Any Throwable from registration is
	 * logged and reported as false, and the callers in this class ignore the result.
	 */
	private boolean startIsengard(String agentName)
	{
		boolean isStarted = false;
		ASimpleService service = new InitIsengardService(agentName);
		try
		{
			getServiceAdministrator().registerServiceSync(this, service.getName(), service, new HashMap());
			isStarted = true;
		} catch (Throwable e)
		{
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Connection_Error_Message"));
			getModuleFeedback().verbose(e);
		}
		
		return isStarted;
	}

	/**
	 * Calls super (common) implementation, then starts the Isengard connection
	 * (possibly delayed) and registers the debug service.
	 */
	protected void doPostAgentNamingInitialization(String agentName)
	{
		super.doPostAgentNamingInitialization(agentName);
		// If maxConnectionDelayInSeconds is unset, the connection starts at once. If it is set, a
		// heartbeat behavior polls for a global application name every lookupDelayInSeconds
		// seconds, 10 by default.
		String maxDelayInseconds = IAgent_getIndexedProperties().getProperty("introscope.agent.application.name.maxConnectionDelayInSeconds");
		String lookupDelay = IAgent_getIndexedProperties().getProperty("introscope.agent.application.name.lookupDelayInSeconds", "10");
		if(maxDelayInseconds != null){
			try{
				int maxDelay = Integer.parseInt(maxDelayInseconds);
				int delay = Integer.parseInt(lookupDelay);
				// A maximum not above the lookup delay is raised to twice the delay. For example,
				// 10 and 10 become 20 and 10, which gives two attempts.
				if(maxDelay <= delay){
					maxDelay = 2* delay;
				}
				// Ceiling of maxDelay/delay. For example, 25 and 10 give 2 + 1 = 3 attempts, and
				// 30 and 10 give exactly 3.
				int attempts = (maxDelay/delay) + ((maxDelay%delay == 0)?0:1);
				
				IsengardDelayedStarter starter = new IsengardDelayedStarter(attempts, agentName, delay);
				// The delay is converted from seconds to milliseconds for the heartbeat, so 10
				// becomes 10000.
				getCommonHeartbeat().addBehavior( starter, "Delayed Isengard Starter", true, delay*1000 ,false, 1);
				getModuleFeedback().info("Delaying Introscope Enterprise Manager Connection as property introscope.agent.application.name.maxConnectionDelayInSeconds is set");
			}catch(NumberFormatException nfe){
				getModuleFeedback().warn("Invalid value for property: introscope.agent.application.name.maxConnectionDelayInSeconds " +
						"Proceeding without using this property. Please correct and restart");
				// A non-numeric value in either property skips the delay and connects immediately.
				startIsengard(agentName);
			}
		}else{
			startIsengard(agentName);
		}

		
		// The debug service is registered on every path, whether the connection starts now or
		// later.
		ASimpleService service = new DebugService();
		service.registerAsync(this, getServiceAdministrator());
	}

	/**
	 * Creates the ACommonAgent's AgentWrapper by delegating that work to the
	 * AgentWrapperLoader
	 */
	public IAgent createAgentWrapper(IAgent delegate)
	{
		AgentWrapperLoader loader = new AgentWrapperLoader( getModuleFeedback(), getStringLocalizer(), getExtensionAdministrator() );
		return loader.createAgentWrapper(delegate);
	}

	/**
	 * Requires the module feedback channel to be an IAsynchFeedbackChannel; any other type makes
	 * this cast throw ClassCastException.
	 */
	protected IAsynchFeedbackChannel getAgentShimFeedback()
	{
		return (IAsynchFeedbackChannel) getModuleFeedback();
	}
	
	public final ExtensionAdministrator getExtensionAdministrator()
	{
		return fExtensionAdministrator;
	}

	public final TracerAdministrator getTracerAdministrator()
	{
		return fTracerAdministrator;
	}

	public final EventAdministrator getEventAdministrator()
	{
		return fEventAdministrator;
	}
	
	public final ISubscriberAdministrator getSubscriberAdministrator()
	{
		return fSubscriberAdministrator;
	}

	public final ResultSubstitutionAdministrator getResultSubstitutionAdministrator()
	{
		return resultSubstitutionAdministrator;
	}
	
	
	public final ServiceAdministrator getServiceAdministrator()
	{
		return fServiceAdministrator;
	}
	
	public final TransformerAdministrator getTransformerAdministrator()
	{
		return fTransformerAdministrator;
	}

	/**
	 * Uses the first non-empty of customProcessName, defaultProcessName and the last segment of
	 * the main class name, with '/' read as '.'; a null main class gives "UnknownProcess". For
	 * example, "org/app/Main" gives "Main". '|' and ':' are then replaced by spaces with a
	 * warning, so "web:1" becomes "web 1". A name still empty at the end also becomes
	 * "UnknownProcess".
	 */
	private String initProcessName(String mainClassName)
	{
		String processName = getProperties().getProperty("introscope.agent.customProcessName");
		if (StringUtils.isEmpty(processName))
		{
			processName = getProperties().getProperty("introscope.agent.defaultProcessName");
			if (StringUtils.isEmpty(processName) && mainClassName != null)
			{
				mainClassName = mainClassName.replace('/', '.');
				processName = getProcessNameFromMainClassName(mainClassName);
			}
			else if (StringUtils.isEmpty(processName) && mainClassName == null)
			{
				processName = "UnknownProcess";
			}
		}
		/**
		 * Check for illegal chars.
		 */
		char[] illegalProcessChars =
		{ '|', ':' };
		String cleanedProcessName = StringUtils.replaceIllegalChars(processName, illegalProcessChars, ' ');
		if (cleanedProcessName != null && cleanedProcessName.compareTo(processName) != 0)
		{
			getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Illegal_Process_Name_Message", 
										"introscope.agent.customProcessName", new String(illegalProcessChars)));
			processName = cleanedProcessName;
		}

		if (StringUtils.isEmpty(processName))
		{
			getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Missing_Or_Blank_Process_Message"));
			processName = "UnknownProcess";
		}
		return processName;
	}

	/**
	 * "a.b.Main" gives "Main", and a name with no dot is returned whole. A trailing dot, as in
	 * "a.b.", gives an empty string, which initProcessName then replaces with "UnknownProcess".
	 */
	private String getProcessNameFromMainClassName(String mainClassName)
	{
		if (mainClassName == null)
		{
			return null;
		}
		int index = mainClassName.lastIndexOf('.');

		if (index == -1)
		{
			return mainClassName;
		}
		return mainClassName.substring(index + 1);
	}
	
	/**
	 * True only when auto-naming is not disabled and either the naming policy can auto-name or the
	 * agent is flagged as cloned. A cloned agent therefore turns it on even when the policy
	 * cannot.
	 */
	public boolean IAgent_isLogFileAutoNamingEnabled()
	{
		boolean disableLogFileAutoNaming = getProperties().getBooleanProperty("introscope.agent.disableLogFileAutoNaming", false);
		boolean clonedAgent = getProperties().getBooleanProperty("introscope.agent.clonedAgent", 
																 false);
		// Treats a naming policy that is not yet assigned as unable to auto-name.
		boolean canAutoNameAgent = (fAgentNamingPolicy != null && fAgentNamingPolicy.canAutoNameAgent());
		return (!disableLogFileAutoNaming) && (canAutoNameAgent || clonedAgent);
	}
	
	/**
	 * @return an IntervalHeartbeat for Metric Aging data removal. If any exception occurs, 'null' is returned and this is logged to he trace log. 
	 */
	private IntervalHeartbeat createRemoveMetricDataHeartbeat()
	{
		try
		{	
			int hiddenPropertyValue = IAgent_getIndexedProperties().getIntProperty(kHiddenTestHeartbeatInterval);
			// A property value of 0 is replaced by 86400 as the heartbeat interval.
			if (hiddenPropertyValue == 0)
			{
				hiddenPropertyValue = 86400;
			}
			
			
			return new IntervalHeartbeat("Remove Metric Data Watch Heartbeat",
			IAgent_getAgentThreadFactory(),
			getModuleFeedback(),
			IAgent_getStringLocalizer(),
			hiddenPropertyValue);
		} catch (RuntimeException re)
		{
			getModuleFeedback().error(IAgent_getModule(), 
					IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Create_Remove_Metric_Data_Heartbeat_Failed"),
					re);

			// If, for some reason the heartbeat cannot be created, then just use return null. This is
			// obviously not a fatal error, rather any metric aging out is simply bypassed.
			return null;
		}
	}
	
	/**
	 * Returns null when the heartbeat is null or when building the watcher throws. Otherwise the
	 * metric recording administrator is registered as a listener on the new watcher.
	 */
	protected RemoveMetricDataWatcher createRemoveMetricDataWatcher(IntervalHeartbeat removeMetricDataHeartbeat, MetricRecordingAdministrator metricAdmin)
	{
		RemoveMetricDataWatcher result = null;
		if (removeMetricDataHeartbeat != null)
		{
			try
			{
				
				boolean bAllowBelowDefaults = IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.metricAging.hidden.overrride.defaults");
				result = new RemoveMetricDataWatcher(removeMetricDataHeartbeat,
				IAgent_getConfigurationManager(),
				IAgent_getModule(),
				getModuleFeedback(),
				IAgent_getStringLocalizer(),
				bAllowBelowDefaults);

				result.addListener(metricAdmin);
			} catch (RuntimeException re)
			{
				getModuleFeedback().error(IAgent_getModule(),
						IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Create_Remove_Metric_Data_Watcher_Failed"),
						re);
				/**
				 * We will just return a null.
				 */
			}
		}
		return result;
	}
	
	
	protected String doGetLogFilePath()
	{
		return getProfileResource().IResource_getLocation();
	}
	
	/**
	 * A file-backed profile is configured through the configuration watcher; otherwise logging
	 * settings come from the agent properties. A warning is logged when a profile exists but the
	 * properties hold no logging configuration. A RuntimeException switches the root logger to
	 * verbose instead of propagating. The call that attaches async logging to the common heartbeat
	 * sits outside the try, so it runs whether or not configuration succeeded.
	 */
	private void loadLogConfiguration()
	{
		try
		{
			IResource profileResource = getProfileResource();
			if ((profileResource != null) && profileResource.IResource_isFileResource())
			{
				setAgentFeedbackConfiguration();
			} else
			{
				getApplicationFeedback().setConfiguration(getProperties());
			}
			if (profileResource != null && (!getApplicationFeedback().containsLoggingConfiguration(getProperties())))
			{
				getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("No_Logging_Configuration_Found_Error", profileResource.IResource_getLocation()));
			}
		} catch (RuntimeException re)
		{
			// We need to ensure that the agent doesn't die because of a logging issue. Log as much
			// as we can - hence setting the level to verbose here.
			getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Loading_Logging_Configuration_Error"));
			getApplicationFeedback().setRootVerbose();
			getModuleFeedback().verbose(re);
		}
		getAgentShimFeedback().addAsyncLoggingToHeartbeat(getCommonHeartbeat());
	}

	protected void setAgentFeedbackConfiguration()
	{
		getAgentShimFeedback().setConfiguration(getConfigurationWatcher(), getProfileResource());
	}
	
	/**
	 * A service whose start opens the connection for the stored agent name. It checks the
	 * transport flag without setting it, so a later setNewTransport can still replace the manager
	 * that initIsengard created.
	 */
	private final class InitIsengardService extends ASimpleService
	{
		private final String fAgentName;

		public InitIsengardService(String agentName)
		{
			super("Init Isengard");
			fAgentName = agentName;
		}

		protected void doStartService(IAgent agent, Map parameters)
		{
			if( EnterpriseAgent.this.canInitTransport(false) )
			{
				EnterpriseAgent.this.initIsengard(fAgentName);
			}
		}
	}
	
	/**
	 * A heartbeat behavior that re-adds itself on each run until a global application name is set
	 * or executionCount reaches attempts, and then connects. With attempts = 3 and no name ever
	 * set, the runs at counts 0, 1 and 2 reschedule and the run at count 3 connects.
	 */
	private class IsengardDelayedStarter implements ITimestampedRunnable
	{
		private int attempts;
		private volatile int executionCount;
		private String agentName;
		private final int delay;
		
		public IsengardDelayedStarter(int attempts, String agentName, int delay)
		{
			this.attempts = attempts;
			this.agentName = agentName;
			this.executionCount = 0;
			this.delay = delay;
		}
		
		public synchronized void ITimestampedRunnable_execute(long nowInMillis)
		{
			// The logged attempt number is the count before this run increments it, starting from
			// 0.
			getModuleFeedback().debug("Isengard Delayed Starter - attempt "+ executionCount);
			if(!ApplicationNameInfo.isGlobalApplicationNameSet() && executionCount!=attempts){
				getCommonHeartbeat().addBehavior(this, "Delayed Isengard Starter", true, delay*1000 , false, 1);
			}else{
				// Reached when a name was found and also when the attempts ran out. In both cases
				// global application naming is turned off before connecting.
				ApplicationNameInfo.turnOffGlobalApplicationNaming();
				startIsengard(agentName);
			}
			executionCount++;
		}
	}
	
	/**
	 * Passed as the preferred serialization mode to the connection manager built in initIsengard.
	 */
	protected int getPreferredSerializationMode()
	{
		//TODO: extract 48 to a constant
		return 48;
	}
	
	/**
	 * Builds the connection manager from the host, IP address, process name, agent name and cloned
	 * flag. It then attaches a watchdog and the extension classloaders, publishes the manager in
	 * fServerConnection, registers observers and a shutdown hook, and only then calls connect. Any
	 * exception is logged and not rethrown.
	 */
	private void initIsengard(String agentName)
	{
		getModuleFeedback().info(new Module("Isengard"), getStringLocalizer().
				IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Initiating_Connection_Attempts_Message"));
		try
		{
			IServerFailoverPolicy failoverPolicy = getIsengardFailoverPolicy();
			final IsengardServerConnectionManager serverConnection = new IsengardServerConnectionManager(failoverPolicy, IAgent_getEnvironmentAdministrator().getHostname(), 
					IAgent_getEnvironmentAdministrator().getIPAddress(), fProcessName, agentName, getClonedAgentFlagFromProperties(), getPreferredSerializationMode(),
					getModuleFeedback(), getStringLocalizer(), IAgent_getAgentThreadFactory(), getSharedAsyncQueue(), getTransactionTraceController(),
					this, IAgent_getCommonHeartbeat(), IAgent_getConfigurationManager());
			
			ITimestampedRunnable tmpRunnable = new ITimestampedRunnable()
			{
					public void ITimestampedRunnable_execute(long nowInMillis)
					{
						serverConnection.watchDog();
					}
				};
			// The watchdog runs every 300000 ms (five minutes) on the common heartbeat and is
			// scheduled before connect() is called.
			getCommonHeartbeat().addBehavior(tmpRunnable, "Connection Watchdog", true, 5*60*1000L, false); //5 minute heartbeat
			fExtensionAdministrator.registerExtensionClassloaders(serverConnection);
			// fServerConnection must be set before connect is called.
			fServerConnection = serverConnection;
			// Observers are added before connect() so they are in place for the first connection.
			// On every connectionUp, the agent beans are registered on the server that is
			// connected at that moment.
			serverConnection.addConnectionObserver(new IServerConnectionNotification() 
				{
					public void connectionUp()
					{
						registerAgentBeans(serverConnection);
					}
					public void connectionDown()
					{
						/**
						 * Do nothing
						 */
					}
			});
			// The agent also observes connection events itself, through the
			// IServerConnectionObserver methods further down.
			serverConnection.addConnectionObserver(this);
			// A new hook is added each time initIsengard runs.
			addShutdownHook();
			serverConnection.connect();
		} catch (Exception e)
		{
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Connection_Error_Message"));
			getModuleFeedback().verbose(e);
		}

	}

	private void addShutdownHook()
	{
		// The hook reads fServerConnection at JVM shutdown. It therefore disconnects whichever
		// manager is current then, including one installed by setNewTransport.
		Runtime.getRuntime().addShutdownHook(new Thread() 
			{
			public void run() 
			{
				if(fServerConnection != null)
				{
					fServerConnection.disconnect();
					getModuleFeedback().info("Host JVM shutting down. Disconnecting from server");
				}
			}
			});
		getModuleFeedback().debug("Added shutdown hook");
	
	}

	/**
	 * Returns quietly when the manager reports no connected server. The three beans are added
	 * inside one try, so if one fails to activate, the ones listed after it are not attempted.
	 */
	private void registerAgentBeans(IsengardServerConnectionManager serverConnection)
	{		
		getModuleFeedback().verbose("Registering agent beans");
		ConnectedServer server = serverConnection.getConnectedServer();
		if(server == null) 
		{
			return;
		}
		
		try
		{
			server.addBean(AgentResourceBean.class, this);
			server.addBean(AgentRemoteConfigurationBean.class, this);
			server.addBean(AutoTracingTriggerServiceBean.class, this);
		} catch(BeanActivationException e)
		{
			getModuleFeedback().error("Unable to register agent beans");
			getModuleFeedback().verbose(e);
		}
	}

	/**
	 * Reads, and when testAndSet is true also claims, the one-time flag while holding the array's
	 * own lock. With testAndSet, the first call returns true and sets the flag, and every later
	 * call returns false. Calls with false never change the flag.
	 */
	private boolean canInitTransport(boolean testAndSet)
	{
		boolean canInit = false;
		synchronized(fDisableResetServerConnection)
		{
			if(!fDisableResetServerConnection[0])
			{
				canInit = true;
				if(testAndSet) fDisableResetServerConnection[0] = true;
			}
		}
		return canInit;
	}
	
	/**
	 * Guards the server connection so that it can be replaced at most once.
	 */
	private final boolean []fDisableResetServerConnection =
	{ false };
	
	/**
	 * Replaces the server connection manager, at most once.
	 */
	public void setNewTransport(IServerConnectionManager manager)
	{
		// A null manager is only logged as a warning. The first non-null manager replaces
		// fServerConnection as is; this method adds no observers and does not call connect().
		if( manager == null )
			getModuleFeedback().warn("Invalid server connection manager");
		else
		{
			// Use an an "atomic" method of checking and setting the state.
			// If the state allows it, then set it and reset the server connection.
			if( canInitTransport( true ) )
			{
				// After this, InitIsengardService no longer calls initIsengard, because its check
				// sees the flag set.
				fServerConnection = manager;
			}
			else
			{
				getModuleFeedback().info("Class " + manager.getClass().getName() + " ignored: manager already exists");
			}
		}
	}

	protected IServerConnectionManager getServerConnection()
	{
		return fServerConnection;
	}
	
	/**
	 * @return A boolean containing the value of the clonedAgent flag stored in the properties file.
	 */
	private boolean getClonedAgentFlagFromProperties()
	{
		return getProperties().getBooleanProperty("introscope.agent.clonedAgent", false);
	}
	

	public final IResource IAgent_getConfigurationResource()
	{
		return getProfileResource();
	}
	
	private static ExtendedFile fAgentHome = null;
	
	/**
	 * The result is cached in a static field shared by all agent instances. The path derived from
	 * the agent jar is tried first. Otherwise home is taken as three levels above the profile
	 * file, so /a/home/core/config/agent.profile gives /a/home. A missing level returns null. A
	 * profile that is not a file returns the still-null cache, so a later call tries again.
	 */
	public ExtendedFile IAgent_getAgentHome()
	{
		if (fAgentHome != null)
		{
			return fAgentHome;
		} else
		{
			// First try the agent home path calculated from the agent jar location.
			//
			final String agentHomePath = AgentJarPathFinder.calculateAgentHomePath();
			if (agentHomePath != null)
			{
				File agentHome = new File(agentHomePath);
				if (agentHome.exists() && agentHome.isDirectory())
				{
					fAgentHome = new ExtendedFile(agentHome);
					IAgent_getModuleFeedback().info("Found agent home at " + fAgentHome.getAbsolutePath());
					return fAgentHome;
				}
			}
			
			// In the fall back case, assume that Agent Home resides two directory
			// levels above the configuration folder...
			//
			IResource resource = IAgent_getConfigurationResource();
			Assertion.wilyAssert(false);
			if ((resource != null) && resource.IResource_isFileResource())
			{
				// Should get the .../home/core/config value
				File configDir = new File(resource.IResource_getLocation()).getParentFile();
				if (configDir == null || (!configDir.exists()) || (!configDir.isDirectory()))
				{
					IAgent_getModuleFeedback().warn("Cannot find agent core/config directory.");
					return null;
				}
				
				// Should get the .../home/core value.
				File coreDir = configDir.getParentFile();
				if (coreDir == null || (!coreDir.exists()) || (!coreDir.isDirectory()))
				{
					IAgent_getModuleFeedback().warn("Cannot find agent core directory.");
					return null;
				}
				
				// Should get the .../home value.
				File homeDir = coreDir.getParentFile();
				if (homeDir == null || (!homeDir.exists()) || (!homeDir.isDirectory()))
				{
					IAgent_getModuleFeedback().warn("Cannot find agent home directory.");
					return null;
				}
				
				fAgentHome = new ExtendedFile(homeDir);
				IAgent_getModuleFeedback().info("Found agent home at " + fAgentHome.getAbsolutePath());
			}
			return fAgentHome;
		}
	}

	public final ExtensionAdministrator IAgent_getExtensionAdministrator()
	{
		return getExtensionAdministrator();
	}
	
	public final TracerAdministrator IAgent_getTracerAdministrator()
	{
		return getTracerAdministrator();
	}

	public final EventAdministrator IAgent_getEventAdministrator()
	{
		return getEventAdministrator();
	}

	public final ISubscriberAdministrator IAgent_getSubscriberAdministrator()
	{
		return getSubscriberAdministrator();	
	}
	
	public final ServiceAdministrator IAgent_getServiceAdministrator()
	{
		return getServiceAdministrator();
	}

	public TransformerAdministrator IAgent_getTransformerAdministrator()
	{
		return getTransformerAdministrator();
	}
	
	public final EnvironmentAdministrator IAgent_getEnvironmentAdministrator()
	{
		return fEnvironmentAdministrator;
	}
	
	public IMethodTracer IAgent_loadTracer(int probeHashCode, String probeClassName, String probeMethodName, 
			String probeMethodDescriptor, Object tracedObject, String tracerEncoding)
	{
		return getTracerAdministrator().loadTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, 
						tracedObject, tracerEncoding); 
	}
	
	public IMethodTracer IAgent_loadTracer(int probeHashCode, String probeClassName, String probeMethodName,
			String probeMethodDescriptor, Object tracedObject, String tracerEncoding, IWallClockDelegate clockDelegate)
	{
		return getTracerAdministrator().loadTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor,
						tracedObject, tracerEncoding, clockDelegate);
	}
	
	public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, String probeClassName,
			String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding)
	{
		return getTracerAdministrator().loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, 
								tracedObject, tracerEncoding);
	}
	
	public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, String probeClassName,
			String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding, IWallClockDelegate clockDelegate)
	{
		return getTracerAdministrator().loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor,
								tracedObject, tracerEncoding, clockDelegate);
	}
	
	public void IAgent_noticeEvent(String probeClassName, String probeMethodName, String probeMethodDescriptor,
			String eventNoticingClass, String eventType, Object eventSpecificReference, String eventSpecificData,
			String eventSpecificData2)
	{
		getEventAdministrator().noticeEvent(probeClassName, probeMethodName, probeMethodDescriptor, eventNoticingClass,
								eventType, eventSpecificReference, eventSpecificData, eventSpecificData2); 
	}
	
	public Object substituteResult( Object sampleTracedObject, Object origResult, String substituterName )
	{
		return getResultSubstitutionAdministrator().substituteResult( sampleTracedObject, origResult, substituterName );
	}
	
	public void IAgent_transformAssembly(int assemblyID, String assemblyPath)
	{
		getTransformerAdministrator().transformAssembly(assemblyID, assemblyPath);
	}

	public byte[] IAgent_transformClass(boolean classLoaderIsAvailable, ClassLoader loader, 
			String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes) 
	{
		return getTransformerAdministrator().transformClass(classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain, classBytes);
	}

	public byte[] IAgent_transformMethod(IModeledClass modeledClass, IModeledMethod modeledMethod, byte[] methodBytes, Object contextCallback)
	{
		return getTransformerAdministrator().transformMethod(modeledClass, modeledMethod, methodBytes, contextCallback);
	}

	public boolean IAgent_isIsengardEnabled()
	{
		return true;
	}

	public IsengardServerConnectionManager IAgent_getIsengardServerConnection()
	{
		// Casts whatever manager is current, and returns null before any manager exists. A manager
		// from setNewTransport that is not an IsengardServerConnectionManager makes this throw
		// ClassCastException.
		return (IsengardServerConnectionManager) fServerConnection;
	}

	/**
	 * Returns the name reported by the connection manager, or "UnknownAgent" before any manager
	 * exists.
	 */
	public String IAgent_getName()
	{
		if (fServerConnection != null)
		{
			return fServerConnection.getActualAgentName();
		} else
		{
			return "UnknownAgent";
		}
	}
	
	/**
	 * Returns host, process and agent name in that order. Only the agent slot depends on the
	 * connection.
	 */
	public String[] IAgent_getHostProcessAgentTriplet()
	{
		String[] result = new String[3];
		result[0] = IAgent_getEnvironmentAdministrator().getHostname();
		result[1] = fProcessName;
		if (fServerConnection != null)
		{
			result[2] = fServerConnection.getActualAgentName();
		} else
		{
			result[2] = "UnknownAgent";
		}
		return result;
	}

	/**
	 * Transactions are dropped without notice while no connection manager exists.
	 */
	protected final void reportTransactions(TransactionComponentData[] transactions)
	{
		if (fServerConnection != null)
		{
			fServerConnection.reportTransactions(transactions);
		}
	}
	
	protected void noticeConnected()
	{
		super.noticeConnected();
	}
	
	protected void doReportTimeslice(AgentMetric[] newMetrics, AgentMetricData[] timeslicedBindings,
			AgentMetric[] deadMetrics, int timesliceSourceHint)
	{
		// Timeslice data is dropped without notice while no connection manager exists.
		if (fServerConnection != null)
		{
			fServerConnection.reportTimeslice(newMetrics, timeslicedBindings, deadMetrics, timesliceSourceHint);
		}
	}
		
	/**
	 * Returns false with no manager, and otherwise whatever the manager reports for the name
	 * change.
	 */
	protected final boolean doReportAgentNameChange(String newName)
	{
		if (fServerConnection != null)
		{
			return fServerConnection.reportClientNameChange(newName);
		}
		return false;
	}

	/**
	 * Asserts when the properties are null but still returns them, so callers can receive null.
	 */
	public final IndexedProperties IAgent_getIndexedProperties()
	{
		if (getProperties() == null)
		{
			Assertion.wilyAssert(false);
		}
		return getProperties();
	}
	
	/**
	 * Writes debug information about the Enterprise agent's state to the
	 * given feedback channel.
	 */
	public final void IAgent_writeDebugInfo(IModuleFeedbackChannel feedback)
	{
		debugInfoPrintCount(feedback, "accumulators", getDataCollectorCount());
		debugInfoPrintCount(feedback, "heartbeats", getCommonHeartbeat().getBehaviorCount());
	}

	private void debugInfoPrintCount(IModuleFeedbackChannel feedback, String thingBeingCounted, int currentCount)
	{
		feedback.info("Current size of " + thingBeingCounted+ ": " + currentCount);
	}
	
	
//	------------------- IServerConnectionObserver implementation

	public final void serverConnected()
	{
		// Each IServerConnectionObserver callback below forwards to one inherited notice method or
		// administrator call.
		noticeConnected();
	}
	
	public final void serverDisconnected()
	{
		noticeDisconnected();
	}

	public final void serverConnectionCycleFailed(int accumulatedClockMinutes)
	{
		noticeConnectionCycleFailed(accumulatedClockMinutes);
	}
	
	public final void agentControlSetReportingState(boolean newValue)
	{
		IAgent_setRecordingEnabled(newValue);
	}

	public final void agentControlStopReportingMetric(AgentMetric metric)
	{
		getMetricRecordingAdministrator().shutMetricOff(metric);
	}

	public final void agentControlStartReportingMetric(AgentMetric metric)
	{
		getMetricRecordingAdministrator().turnMetricOn(metric);
	}

	public final void agentControlAddTTFilter(ITransactionTraceFilter filter)
	{
		getTransactionTraceController().addEMFilter( filter );
	}
	
	public final void agentControlRemoveTTFilter(ITransactionTraceFilter filter)
	{
		getTransactionTraceController().removeFilter(filter);
	}
	
	/**
	 * A new factory is built on each call. Its exceptions propagate to initIsengard, which logs
	 * them.
	 */
	final IServerFailoverPolicy getIsengardFailoverPolicy() throws Exception
	{
		FailoverPolicyFactory failoverFactory = new FailoverPolicyFactory( this );
		return failoverFactory.getIsengardFailoverPolicy();
	}

	public IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator()
	{
		return IAgent_getComponentTracer();
	}

	/**
	 * Delegates to the manager. With no manager yet, it reaches Assertion.unimplemented instead of
	 * storing the listener.
	 */
	public void IAgent_addNegotiatedNameChangeListener( INameChangeListener listener )
	{
		if (fServerConnection != null)
		{
			fServerConnection.addNegotiatedNameChangeListener(listener);
		}
		else
		{
			Assertion.unimplemented();
		}
	}
	
	
	public void IAgent_removeNegotiatedNameChangeListener( INameChangeListener listener )
	{
		if (fServerConnection != null)
		{
			fServerConnection.removeNegotiatedNameChangeListener(listener);
		}
		else
		{
			Assertion.unimplemented();
		}
	}

	
	/**
	 * Does nothing while no connection manager exists.
	 */
	public void setMetricShutoffState(AgentMetric metric, boolean isShutoff) 
	{
		if (fServerConnection != null)
		{
			this.fServerConnection.setMetricShutoffState(metric, isShutoff);
		}
	}
	
	public boolean isTestAgent()
	{
		return false;
	}

	private volatile IServerConnectionManager fServerConnection;

	private final TracerAdministrator fTracerAdministrator;
	
	private final EventAdministrator fEventAdministrator;

	private final ISubscriberAdministrator fSubscriberAdministrator;

	private final ResultSubstitutionAdministrator resultSubstitutionAdministrator;
	
	private final ServiceAdministrator fServiceAdministrator;

	private final TransformerAdministrator fTransformerAdministrator;

	private final EnvironmentAdministrator fEnvironmentAdministrator;

	private final EnterpriseAgentNamingPolicy fAgentNamingPolicy;
		
	private final String fProcessName;
	
	private final IntervalHeartbeat fRemoveMetricDataHeartbeat;
	
	private final StallService stallService;
	private final ErrorReportingService errorReportingService;
	private final ConfigLoggingService configLoggingService;

	/**
	 * These are public and volatile so they can be replaced at runtime. The getters below read the
	 * current value on every call.
	 */
	public volatile IGuaranteedCounter fCounterFactory = new DefaultGuaranteedCounter();
	public volatile IAtomicNumberFactory fNumberFactory = new DefaultAtomicNumberFactory();
	public volatile INanoTimeProvider fNanoTimeProvider = new DefaultNanoTimeProvider();
	/**
	 * A list for storing extra harvesters that might be plugged into the
	 * Enterprise Agent at runtime.
	 */
	public static final List<IHarvester> kAdditionalHarvesters = new CopyOnWriteArrayList<IHarvester>();

	/**
	 * A list of listeners on metric data
	 */
	public static final List<IMetricDataListener> kMetricDataListeners = new CopyOnWriteArrayList<IMetricDataListener>();
		
	/**
	 * Property key that createRemoveMetricDataHeartbeat reads for the heartbeat interval.
	 */
	private final static String kHiddenTestHeartbeatInterval = "introscope.agent.metricAging.heartbeatInterval.hidden.base";
	
	/**
	 * A millisecond clock scaled to nanoseconds, so values move in steps of 1,000,000; for
	 * example, 1500 ms reads as 1,500,000,000.
	 */
	private static class DefaultNanoTimeProvider implements INanoTimeProvider
	{

		public long getNanoTime() 
		{
			return System.currentTimeMillis() * 1000000;
		}
		
	}
	
	/**
	 * A plain int counter guarded by its monitor. next() pre-increments, so a fresh counter's
	 * first next() returns 1. prev() can go below zero, and getAndSet returns the old value.
	 */
	private static class DefaultGuaranteedCounter implements IGuaranteedCounter
	{
		private int counter = 0;
		
		public IGuaranteedCounter getNewInstance()
		{
			return new DefaultGuaranteedCounter();
		}

		public synchronized int next() 
		{
			counter++;
			
			return counter;
		}

		public synchronized int prev() {
			counter--;
			
			return counter;
		}

		public synchronized void reset() {
			counter = 0;
		}
		
		public synchronized int peek() 
		{
			return counter;
		}

		public synchronized int getAndSet(int val) 
		{
			int result = counter;
			counter = val;
			return result;
		}
	}
	
	private static final class DefaultAtomicNumberFactory implements IAtomicNumberFactory
	{		
		public IAtomicNumber getInstance(int initialValue)
		{
			return new DefaultAtomicNumber(initialValue);
		}
		
		public IAtomicNumber getInstance(long initialValue)
		{
			return new DefaultAtomicNumber(initialValue);
		}
		
		/**
		 * Holds a long guarded by its monitor, and the int methods cast it. After
		 * incrementIntAndGet on 2147483647, the stored value is 2147483648 while the call returns
		 * -2147483648.
		 */
		private static class DefaultAtomicNumber implements IAtomicNumber
		{
			long number;
			
			public DefaultAtomicNumber(int number)
			{
				this.number = number;
			}
			
			public DefaultAtomicNumber(long number)
			{
				this.number = number;
			}

			public synchronized int getIntAtomic() 
			{

				return (int) number;
			}

			public synchronized long getLongAtomic() 
			{
				return number;
			}

			public synchronized int getIntAndSet(int newValue) 
			{
				int result = (int)number;
				number = newValue;
				return result;
			}

			public synchronized long getLongAndSet(long newValue) 
			{
				long result = number;
				number = newValue;
				return result;
			}

			public synchronized int addIntAndGet(int addAmount) 
			{
				number += addAmount;
				return (int) number;
			}

			public synchronized long addLongAndGet(long addAmount) 
			{
				number += addAmount;
				return number;
			}

			public synchronized int incrementIntAndGet() 
			{
				return (int) ++number;
			}

			public synchronized long incrementLongAndGet() 
			{
				return ++number;
			}

			public synchronized int decrementIntAndGet() 
			{
				return (int) --number;
			}

			public synchronized long decrementLongAndGet() 
			{
				return --number;
			}
			
		}
	}
	
	/**
	 * Appends to a static list shared by all agent instances, and duplicates are kept. Because it
	 * is a CopyOnWriteArrayList, readers that are iterating see a snapshot taken before the add.
	 */
	public void addHarvester(IHarvester harvester)
	{
		kAdditionalHarvesters.add(harvester);
	}
	
	public void addMetricDataListener(IMetricDataListener listener)
	{
		kMetricDataListeners.add(listener);
	}
	
	public IGuaranteedCounter IAgent_getGuaranteedCounter()
	{
		// Uses the current fCounterFactory only as a prototype. With the default factory, each
		// caller gets its own counter starting at 0.
		return fCounterFactory.getNewInstance();
	}
	
	public IAtomicNumberFactory IAgent_getAtomicNumberFactory()
	{
		return fNumberFactory;
	}
	
	public long getNanoTime()
	{
		// Delegates to whichever provider is installed at the time of the call.
		return fNanoTimeProvider.getNanoTime();
	}
	
	protected void notifyOnPostConstructInitializationComplete()
	{
		getTracerAdministrator().notifyOnPostConstructInitializationComplete();
	}
	
	// The location for enterprise-specific string resources.
	private static final String EnterpriseAgentReleaseStringsClassName = "com.dorratra.introscope.agent.properties.EnterpriseAgentReleaseStrings";
}
