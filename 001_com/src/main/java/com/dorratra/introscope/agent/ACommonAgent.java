/*
 * Abstract base for an agent: the constructor builds the shared services (a feedback wrapper, a
 * daemon thread factory, heartbeats, an async queue, profile properties with hot configuration,
 * metric recording and trace controllers), and postConstructionInitialize must then be called to
 * install the metric pool and start those services. Transaction traces come in through
 * TransactionTraceHandler into IAgent_queueEvent and wait in a bounded list. Each call to harvest
 * first applies a pending rename, then snapshots the tracked accumulators, passes their data to
 * doReportTimeslice, and then flushes the queued traces through the post-processors to
 * reportTransactions. Name changes reach listeners through the shared async queue.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.connection.IAgentMetricCalculatorService;
import com.dorratra.introscope.agent.dns.DnsServiceLoader;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.introscope.agent.dns.IpAddressDecorationTransactionTraceService;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.IExtensionLocatorPolicy;
import com.dorratra.introscope.agent.recording.IMetricShutoffService;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.recording.TimesliceMetricSnapshot;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.ExtensionsTraceController;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.introscope.agent.util.DefaultIntroscopeFinder;
import com.dorratra.introscope.agent.util.JavaVersion;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.ConfigurationWatcherElement;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.IConfigurationVariableResolver;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.ConcurrentFactoryLoader;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.CachingDelegatingFeedbackChannel;
import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.EnvironmentPropertiesHandler;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.task.TaskAlreadyStartedException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * abstract implementation of the IAgent interface providing minimal agent services for common methods
 */
public abstract class ACommonAgent implements
		IAgent,
		IDataAccumulatorTracker,
		IResourceFinderFeedback,
		IMetricShutoffService
{

	/**
	 * Runs once, when the class is initialized and before any constructor, so the cross-process
	 * helper singleton already exists when the first agent is built.
	 */
	static
	{
		CrossProcessDataHelper.getInstance();
	}

	/**
	 * Null until setOverHeadManager is called; volatile so that a value set on one thread is seen
	 * by other threads.
	 */
	private volatile IOverheadManager fOverHeadManager = null;

	public IOverheadManager getOverHeadManager()
	{
		return fOverHeadManager;
	}

	public void setOverHeadManager(IOverheadManager overHeadManager)
	{
		fOverHeadManager = overHeadManager;
	}




	/**
	 * Used only as the module for the trace message in harvest; instances log under fModule
	 * instead.
	 */
	private static final Module sModule = new Module ("ACommonAgent");
	/**
	 * Shared zero-length array, used both as the toArray type argument and as the result when
	 * nothing is queued.
	 */
	private static final TransactionComponentData[] kEmptyTransactionArray = new TransactionComponentData[0];

	/**
	 * Harvest period in milliseconds used by the five-argument constructor.
	 */
	protected static final int kDefaultValueForDefaultHarvestPeriod = 7500;

	private final IVersion fVersion;
	private final String fName;
	private final KAgentConstants.EAgentType fType;


	private final IApplicationFeedbackChannel fFeedback;

	private final Module fModule;
	private final IStringLocalizer fLocalizer;

	private final AgentThreadFactory fAgentThreadFactory;
	private final IntervalHeartbeat fCommonHeartbeat;
	private final IntervalHeartbeat fAsyncInstrumentationHeartbeat;
	private final IntervalHeartbeat fThreadMonitorHeartbeat;
	private final AsynchExecutionQueue fAsyncQueue;
	private final IndexedProperties fProperties;
	private final IResource fResource;
	private final ConfigurationManager fConfigManager;
	private final ConfigurationWatcher fConfigWatcher;
	private final IntervalHeartbeat fConfigHeartBeat;

	protected final ExtensionAdministrator fExtensionAdministrator;

	/**
	 * Returned by getHarvestPeriodInMillis and used by getMetricData to pick the Frequency
	 * attached to each harvested value.
	 */
	private final int fDefaultHarvestBehaviorPeriod;
	private final DataAccumulatorFactory fDataAccumulatorFactory;
	/**
	 * Stays null until postConstructionInitialize creates it; the metric clamp property's set
	 * callback writes to it, so that property is registered only after the pool exists.
	 */
	private ConcurrentAgentMetricPool fConcurrentAgentMetricPool;


	private final DnsServiceLoader fDnsLoader;
	/**
	 * Null until doPostConstructionInitialize, and still null afterwards if the loader returns no
	 * service.
	 */
	private IDnsService fDnsService;

	private final IConcurrentMapFactory fConcurrentMapFactory;
	private final IConcurrentLinkedQueueFactory fConcurrentLinkedQueueFactory;

	private final MetricRecordingAdministrator fMetricRecordingAdministrator;
	private final ComponentTracer fComponentTracer;
	private final TransactionTraceHandler fTransactionTraceHandler = new TransactionTraceHandler ();
	private final TransactionTraceController fTransactionTraceController;

	private final ExtensionsTraceController fExtensionsTraceController;


	/**
	 * Guarded by synchronizing on the list itself; addTransaction keeps it at or below
	 * fMaxNumberOfQueuedTTs entries and sendTransactions empties it on every harvest.
	 */
	private final List<TransactionComponentData> fTransactions = new ArrayList<TransactionComponentData>();

	/**
	 * Null until the first setAgentName; setAgentName writes it while holding
	 * fAgentNameChangeNotificationLock, but debug_setConfiguredAgentName writes it without the
	 * lock.
	 */
	private volatile String fConfiguredAgentName;
	private final List<INameChangeListener> fAgentNameChangeListeners = new ArrayList<INameChangeListener>();
	private final Object fAgentNameChangeNotificationLock = new Object();
	/**
	 * This flag and fRenamedAgentName are guarded by fRenameAgentLock; renameAgent sets them and
	 * harvest consumes them.
	 */
	private boolean fShouldRenameAgent = false;
	private String fRenamedAgentName = null;
	private final Object fRenameAgentLock = new Object();
	/**
	 * When true, noticeConnectionCycleFailed leaves recording on, and retrieveValues asserts that
	 * it is set.
	 */
	private volatile boolean fDebugIsRetrievingValues = false;

	/**
	 * True only when the constructor created its own common heartbeat; a heartbeat supplied by the
	 * caller is never started here.
	 */
	private final boolean fShouldStartHeartbeat;
	private volatile boolean fAddedTransactionTracerBlameStackAllocator = false;
	private volatile boolean fStartedHeartbeat = false;
	private volatile boolean fStartedAsynchExecutionQueue = false;
	/**
	 * Each list is guarded by its own monitor and copied before iteration, so listeners run
	 * without the lock held and may register more listeners while running.
	 */
	private final ArrayList<IEventListener> eventListeners = new ArrayList<IEventListener>();
	private final ArrayList<IEventListener> eventPostProcessor = new ArrayList<IEventListener>();

	/**
	 * Read once from introscope.agent.ttClamp (default 50) in the constructor; because the field
	 * is final, later property updates do not change this bound.
	 */
	private final int fMaxNumberOfQueuedTTs;
	/**
	 * Guarded by the fTransactions lock. It becomes true at the first dropped trace so the clamp
	 * message is logged once per harvest period, and sendTransactions resets it.
	 */
	private boolean fTtClamped = false;		//	to control message back to user that a clamp is in effect

	public final BooleanConfigurationProperty fAgentBlameConfigurationOldProperty;
	public final BooleanConfigurationProperty fAgentCanonicalKeyThreadLocalProperty;

	private volatile TraceRecorder stackTraceRecorder;

	private volatile IAgentMetricCalculatorService fAgentCalculatorService = null;

	/**
	 * Handed to the ConfigurationWatcher, which uses it to substitute the agent home into the
	 * profile values.
	 */
	private final AgentProfileVariableResolver fVariableResolver;

	/**
	 * Rewrites profile string values in place, replacing each placeholder with the canonical path
	 * of the agent home; when the home is null or has no canonical path, every value stays as it
	 * is.
	 */
	private static class AgentProfileVariableResolver implements IConfigurationVariableResolver {
		private final IAgent agent;

		public AgentProfileVariableResolver(IAgent agent) {
			this.agent = agent;
		}

		public void resolve(IndexedProperties props, ConfigurationWatcherElement element) {
			// substitute the agent home for the {AgentHome} and {ApmIAHome} values in all the properties
			String agentHome = null;
			// resolve requires the agent to be an EnterpriseAgent, because this cast throws
			// ClassCastException for any other IAgent.
			ExtendedFile agentHomeDir = ((EnterpriseAgent) agent).IAgent_getAgentHome();
			if ( agentHomeDir != null )
			{
				try
				{
					agentHome = agentHomeDir.getCanonicalPath();
				}
				catch ( IOException e )
				{
                    // ignore - without a canonical path no substitution is done
				}
			}
			// Example: with the home at /opt/agent, "{AgentHome}/logs" becomes "/opt/agent/logs".
			// The second check runs on the value already rewritten, so a value holding both
			// placeholders gets both replaced and is stored twice.
			for (Map.Entry<Object, Object> e : props.entrySet()) {
				if (e.getValue() instanceof String) {
					String value = (String) e.getValue();
					if (agentHome != null && value.contains("{AgentHome}")) {
						value = value.replace("{AgentHome}", agentHome);
						props.setProperty((String) e.getKey(), value);
					}
					if (agentHome != null && value.contains("{ApmIAHome}")) {
						value = value.replace("{ApmIAHome}", agentHome);
						props.setProperty((String) e.getKey(), value);
					}
				}
			}
		}
	}

	/**
	 * constructor to be called from subclass constructor
	 */
	protected ACommonAgent ( IApplicationFeedbackChannel feedback,
							 IStringLocalizer localizer,
							 String name,
							 IntervalHeartbeat heartbeat,
							 int defaultHarvestHeartbeatPeriod,
							 IExtensionLocatorPolicy locatorPolicy
	                        )
	{
		// fName must be assigned first, because getType below reads it to choose the agent type.
		fName = name;
		fModule = new Module (name);

		// All feedback goes through this caching wrapper from here on; reassigning the parameter
		// two lines down makes every later use in the constructor use the wrapper too.
		CachingDelegatingFeedbackChannel wrapper = new CachingDelegatingFeedbackChannel(feedback, fModule);
		fFeedback = wrapper;
        fType = getType();
        feedback = wrapper;
		fLocalizer = localizer;
		// Built with a reference to the agent that is still under construction; it reads the agent
		// home only when resolve is called later.
		fVariableResolver = new AgentProfileVariableResolver(this);

		fVersion = new IntroscopeVersion (localizer);
		getVersion ().IVersion_writeProductVersionBanner (localizer, feedback, name);

		if (JavaVersion.CURRENT.isUnknown())
		{
			fFeedback.warn(fModule, "Failed to parse JVM version string, some agent feature may not work as designed.");
		}
		else
		{
			fFeedback.info(fModule, "Parsed JVM version as " + JavaVersion.CURRENT);
		}

		// careful about when the thread group is created, as that is how we track agent threads to pull out of the mix.
		fAgentThreadFactory = new AgentThreadFactory (name, 5);

		fDefaultHarvestBehaviorPeriod = defaultHarvestHeartbeatPeriod;

		// A supplied heartbeat is shared with its owner, so fShouldStartHeartbeat stays false and
		// postConstructionInitialize will not start it.
		if (heartbeat == null)
		{
			fCommonHeartbeat = new IntervalHeartbeat (name, fAgentThreadFactory, feedback, localizer);
			fShouldStartHeartbeat = true;
		}
		else
		{
			fCommonHeartbeat = heartbeat;
			fShouldStartHeartbeat = false;
		}

		// Created but not started; postConstructionInitialize starts it.
		fAsyncQueue = new AsynchExecutionQueue (name, feedback, localizer, fAgentThreadFactory, false);

		fAsyncInstrumentationHeartbeat = new IntervalHeartbeat ("Async Instrumentation", fAgentThreadFactory, feedback, localizer);
		// getModuleFeedback and getStringLocalizer return fFeedback and fLocalizer, so this
		// heartbeat uses the same wrapped channel as the others.
		fThreadMonitorHeartbeat = new IntervalHeartbeat ("Thread Monitor Heartbeat", fAgentThreadFactory, getModuleFeedback (), getStringLocalizer ());

		// Null if building it threw a RuntimeException, and in that case no configuration watching
		// happens.
		fConfigHeartBeat = createConfigurationWatcherHeartbeat (fAgentThreadFactory, fModule, feedback, localizer);

		IResourceFinder finder = new DefaultIntroscopeFinder ();
		fResource = finder.IResourceFinder_findResource (this);
		// Four outcomes. A file resource with a heartbeat gets a ConfigurationWatcher that owns
		// the properties, leaving fProperties null. A file resource without a heartbeat gets the
		// defaults. Any other resource is read once with loadProperties. When no resource is
		// found, a warning is logged and the defaults are used.
		if (fResource != null)
		{
			if (fResource.IResource_isFileResource ())
			{
				if (fConfigHeartBeat != null)
				{
					LinkedHashMap<String, IResource> resources = new LinkedHashMap<> ();
					resources.put ("coreProfile", fResource);
					fConfigWatcher = new ConfigurationWatcher(fConfigHeartBeat, resources ,feedback, fVariableResolver   ) ;
					fProperties = null;
				}
				else
				{
					fConfigWatcher = null;
					fProperties = new DefaultAgentIndexedProperties();
				}
			}
			else
			{
				fConfigWatcher = null;
				fProperties = loadProperties (fResource, fModule, feedback, localizer);
			}
		}
		else
        {
            feedback.warn (fModule, localizer.IStringLocalizer_getLocalizedString ("Agent_Profile_Search_Falling_Back_On_Defaults_Message"));
			fConfigWatcher = null;
            fProperties = new DefaultAgentIndexedProperties();
        }
		// environment properties overrides the file properties
		if (fProperties != null) {
			EnvironmentPropertiesHandler instance = EnvironmentPropertiesHandler.getInstance();
			Map envMap = instance.getEnvMap();
			if (!envMap.isEmpty()) {
				// putAll replaces any key that is also present in the file, so the environment
				// value wins.
				fProperties.putAll(envMap); // insert along with file properties
			}
		}
		// The manager gets fProperties, which is null in the watcher case; registering the manager
		// as a listener does nothing when no watcher exists.
		fConfigManager = new ConfigurationManager (feedback, localizer, fProperties);
		addConfigurationListener (fConfigManager);

		// set the prefixes before the call to containsLoggingConfiguration
		com.dorratra.util.feedback.backend.PropertyConfigurableBackend.setCustomLevelPropertyPrefix( "introscope.agent.log.level." );
		com.dorratra.util.feedback.backend.PropertyConfigurableBackend.setCustomAppenderPropertyPrefix( "introscope.agent.log.destination." );
		// getProperties returns the watcher's properties when there is a watcher, otherwise the
		// static ones; the logging setup is replaced only if those properties hold logging keys.
		if (fFeedback.containsLoggingConfiguration( getProperties() ) )
		{
			fFeedback.setConfiguration( getProperties() );
		}

		AgentFileUtil.initialize(this);
		// The watcher and the profile resource passed here may both be null, depending on which
		// branch the profile search took.
		fExtensionAdministrator = new ExtensionAdministrator(this , locatorPolicy , getConfigurationWatcher() , this, getProfileResource());
		fAgentBlameConfigurationOldProperty = createAgentOldConfigurationParameter(fModule, feedback, localizer);
		fAgentCanonicalKeyThreadLocalProperty = createUseThreadLocalPoolConfigurationParameter(fModule, feedback, localizer);
		// Both flags are read once here; only when both are false does AgentMetric switch off its
		// thread-local use, and later changes to the properties do not undo that.
		fConfigManager.add(fAgentBlameConfigurationOldProperty, true);
		fConfigManager.add(fAgentCanonicalKeyThreadLocalProperty, true);
		if (!(boolean)fAgentBlameConfigurationOldProperty.getValue() && !(boolean)fAgentCanonicalKeyThreadLocalProperty.getValue())
			AgentMetric.setNotUseThreadLocal();
		// Registers the introscope.agent.thread.all.priority property; it needs fConfigManager, so
		// it must follow the manager's creation.
		fAgentThreadFactory.defineThreadConfigParameter (fConfigManager, fModule, feedback, localizer);
		PositiveIntegerConfigurationProperty ttLimitParam = createAgentTTLimitConfigParameter (fModule, feedback, localizer);
		fConfigManager.add (ttLimitParam);
		fMaxNumberOfQueuedTTs = (Integer)ttLimitParam.getValue();

		// Recording tasks run on fAsyncQueue, which is not running until
		// postConstructionInitialize starts it.
		fMetricRecordingAdministrator = new MetricRecordingAdministrator (this, fAsyncQueue);
		fDataAccumulatorFactory = new DataAccumulatorFactory(this, feedback, localizer);

		fComponentTracer = new ComponentTracer (this, BlameStackSnapshotPolicy.kOneLevelBlame);
		// Both trace controllers share the handler, the recording administrator, the component
		// tracer and the common heartbeat; any trace they report comes back into IAgent_queueEvent
		// through fTransactionTraceHandler.
		fTransactionTraceController = new TransactionTraceController (  fConfigManager, fModule,
																	    fTransactionTraceHandler,
																	    this,
																	    fMetricRecordingAdministrator,
																	    fComponentTracer, fCommonHeartbeat,
																	    feedback,
																	    localizer );

		fExtensionsTraceController = new ExtensionsTraceController(fTransactionTraceHandler, this, fMetricRecordingAdministrator, fComponentTracer, fCommonHeartbeat, feedback, localizer);

		// May be null; the feedback wrapper is given the map factory only when one was loaded.
		fConcurrentMapFactory = ConcurrentFactoryLoader.getConcurrentMapFactory (feedback, IAgent_getIndexedProperties());
		fConcurrentLinkedQueueFactory = ConcurrentFactoryLoader.getConcurrentLinkedQueueFactory (feedback);
		if (fConcurrentMapFactory != null)
		{
			wrapper.setMapFactory(fConcurrentMapFactory);
		}
		// Only the loader is kept here; the DNS service itself is obtained in
		// doPostConstructionInitialize.
		fDnsLoader =  DnsServiceLoader.getInstance();

	}

	/**
	 * Same as the main constructor, but with the default harvest period of 7500 ms.
	 */
	protected ACommonAgent ( AApplicationFeedbackChannel feedback,
			 				 IStringLocalizer localizer,
			 				 String name,
			 				 IntervalHeartbeat heartbeat,
			 				 IExtensionLocatorPolicy locatorPolicy
					        )
	{
		this (feedback, localizer, name, heartbeat, kDefaultValueForDefaultHarvestPeriod, locatorPolicy);
	}

	private IVersion getVersion ()
	{
		return fVersion;
	}

	/**
	 * Returns the watcher's live properties when there is a watcher, otherwise the properties
	 * loaded or defaulted at construction.
	 */
	public final IndexedProperties getProperties()
	{
		if ( fConfigWatcher != null )
		{
			return fConfigWatcher.getProperties();
		}
		else
		{
			return fProperties;
		}
	}

	/**
	 * Does nothing when there is no watcher, so listeners are notified only when the profile is
	 * being watched.
	 */
	public void addConfigurationListener (IConfigurationListener listener)
	{
		if ( fConfigWatcher != null )
		{
			fConfigWatcher.addConfigurationListener (listener);
		}
	}

	public void removeConfigurationListener (IConfigurationListener listener)
	{
		if ( fConfigWatcher != null )
		{
			fConfigWatcher.removeConfigurationListener (listener);
		}
	}

	/**
	 * On an IOException it logs a warning, switches the root channel to verbose, logs the stack
	 * trace, and returns the default properties instead of a partly loaded set.
	 */
	private IndexedProperties loadProperties (IResource resource, Module module, IApplicationFeedbackChannel feedback, IStringLocalizer localizer)
	{
		IndexedProperties props = new IndexedProperties();

		try
		{
		    props.load (fResource.IResource_getContents());
		}
		catch (IOException ioe)
		{
			String errMsg = localizer.IStringLocalizer_getFormattedLocalizedString ("Agent_Profile_Error_Loading_Contents_Message", ioe.toString());
			feedback.warn (module, errMsg);
			feedback.setRootVerbose ();
			feedback.verbose (fModule, errMsg, ioe);
			props = new DefaultAgentIndexedProperties();
		}

		return props;
	}

	/**
	 * Polls every 60000 ms. A RuntimeException during creation is logged and null is returned, and
	 * the constructor then falls back to the defaults for a file profile.
	 */
	private IntervalHeartbeat createConfigurationWatcherHeartbeat (IThreadFactory threadFactory, Module module, IApplicationFeedbackChannel feedback, IStringLocalizer localizer)
	{
		IntervalHeartbeat retval;

		try
		{
			retval = new IntervalHeartbeat("Configuration Watch Heartbeat", threadFactory, feedback, localizer, 60000L );
		}
		catch ( RuntimeException re)
		{
			String errMsg = localizer.IStringLocalizer_getFormattedLocalizedString ("Agent_Profile_Error_Loading_Contents_Message", re.toString());
			feedback.warn (fModule, errMsg);
			feedback.setRootVerbose ();
			feedback.verbose (module, errMsg, re);
			retval = null;
		}
		return retval;
	}

	/**
	 * call after construction to initialize agent internals and start common services
	 */
	public final void postConstructionInitialize () throws InterruptedException
	{
		// In validate mode nothing is initialized or started: no metric pool, no heartbeats, no
		// queue.
		if (AInstrumentationHelper.isValidate())
		{
			return;
		}
		fComponentTracer.initializeBlame();
		// The flag makes sure the transaction trace allocator is added at most once, even if this
		// method runs again.
		if ( (boolean)fAgentBlameConfigurationOldProperty.getValue()&& !fAddedTransactionTracerBlameStackAllocator)
		{
			fComponentTracer.addBlameStackAllocator (fTransactionTraceController.getBlameStackAllocator ());
			fAddedTransactionTracerBlameStackAllocator = true;
		}
		//	create the concurrent agent metric pool

		fConcurrentAgentMetricPool = new ConcurrentAgentMetricPool( this );
		//	connect metric clamping mechanism so that admin
		//	can clamp (well, stop adding to pool) new metrics at the desired limit
		addAgentMetricLimitConfigParameter( fConfigManager, fModule, fFeedback, fLocalizer);

		//	install the pool instance for calls to AgentMetric constructor
		AgentMetric.setAgentMetricPool( fConcurrentAgentMetricPool );

		// The subclass hook runs after the metric pool is installed but before the heartbeats and
		// the async queue start.
		doPostConstructionInitialize ();
		// The own heartbeats are started only when this agent created the common one, and only
		// once; the async instrumentation and thread monitor heartbeats start only in that same
		// case.
		if (!fShouldStartHeartbeat || fStartedHeartbeat)
		{
			//	don't do anything, since we are using someone else's heartbeat/thread
		}
		else
		{
			fCommonHeartbeat.start ();
			if ( fAsyncInstrumentationHeartbeat != null )
			{
				fAsyncInstrumentationHeartbeat.start ();
			}
			if (fThreadMonitorHeartbeat != null)
			{
				fThreadMonitorHeartbeat.start();
			}
			fStartedHeartbeat = true;
		}

		// The flag prevents a second start from this class, and the catch covers a queue that was
		// started by other means.
		try
		{
			if (!fStartedAsynchExecutionQueue)
			{
				fAsyncQueue.start ();
				fStartedAsynchExecutionQueue  = true;
			}
		}
		catch (TaskAlreadyStartedException taalse)
		{
			//	this is already running and that's fine
			getModuleFeedback ().debug("ACommonAgent.postConstructionInitialize TaskAlreadyStartedException");
		}

		// The map factory's own work is scheduled on the common heartbeat.
		if (fConcurrentMapFactory != null)
		{
			fConcurrentMapFactory.startConcurrentMapFactory (getModuleFeedback (), getCommonHeartbeat ());
		}
	}

	/**
	 * Each step fails independently: a missing DNS service is skipped, and failures to start the
	 * IP decoration service or the config heartbeat are logged without stopping the agent.
	 */
	protected void doPostConstructionInitialize ()
	{
		fDnsService = fDnsLoader.setAgent(this);
		if (fDnsService != null) fDnsService.start();
		IpAddressDecorationTransactionTraceService service = new IpAddressDecorationTransactionTraceService();
		try
		{
			service.IAgentService_startService(this,null);
		}
		catch (Exception e1)
		{
            getModuleFeedback().error("Failed to start Transaction Trace IP Address Decoration Service. " + e1.getMessage());
            getModuleFeedback().debug("Caught exception", e1);
        }

		if (fConfigHeartBeat != null)
		{
			try
			{
				fConfigHeartBeat.start();
			}
			catch ( RuntimeException e)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Start_Configuration_Heartbeat_Failed"));
			}
		}
	}

	/**
	 * Hook called once, when setAgentName receives the first name; does nothing by default.
	 */
	protected void doPostAgentNamingInitialization (String agentName)
	{
	}

	public final String getName ()
	{
		return fName;
	}

	public final IModuleFeedbackChannel getModuleFeedback ()
	{
		return fFeedback;
	}

	public final IApplicationFeedbackChannel getApplicationFeedback ()
	{
		return fFeedback;
	}

	public final IStringLocalizer getStringLocalizer ()
	{
		return fLocalizer;
	}

	public final IThreadFactory IAgent_getAgentThreadFactory ()
	{
		return fAgentThreadFactory;
	}

	public final IntervalHeartbeat getCommonHeartbeat ()
	{
		return fCommonHeartbeat;
	}

	public final IntervalHeartbeat getAsyncInstrumentationHeartbeat ()
	{
		return fAsyncInstrumentationHeartbeat;
	}

	public final IntervalHeartbeat getThreadMonitorHeartbeat ()
	{
		return fThreadMonitorHeartbeat;
	}

	protected final IResource getProfileResource()
	{
		return fResource;
	}

	public final ConfigurationWatcher getConfigurationWatcher()
	{
		return fConfigWatcher;
	}

	public final AsynchExecutionQueue getSharedAsyncQueue ()
	{
		return fAsyncQueue;
	}

	/**
	 * A null root makes getParameterValue throw NullPointerException, which is logged and the
	 * event dropped. Otherwise the trace is queued, which may silently drop it at the clamp, and
	 * every listener is still notified; a listener's failure is logged, and ThreadDeath is
	 * rethrown so the thread can stop.
	 */
	public void IAgent_queueEvent(TransactionComponentData root) {
		try {
			String eventType = root.getParameterValue( "Trace Type" );
			if (getModuleFeedback().isTraceEnabled()) {
				getModuleFeedback().trace("Trace event type: " + eventType);
			}
		} catch(NullPointerException npe) {
			getModuleFeedback().error("NULL trace event detected", npe);
			return;
		}
        addTransaction (root);

        List copyOfEventListeners;
		synchronized (eventListeners) {
			if (eventListeners.isEmpty()) {
				copyOfEventListeners = Collections.emptyList();
			} else {
				copyOfEventListeners = new ArrayList(eventListeners);
			}
		}
        for (int i = 0; i < copyOfEventListeners.size(); i++) {
            IEventListener eventListener = (IEventListener) copyOfEventListeners.get(i);
            try {
                eventListener.noticeEvent(root);
            } catch (ThreadDeath e) {
                throw e;
            } catch (Throwable throwable) {
                getModuleFeedback().error("Error while processing an IEventListener", throwable);
            }
        }
	}

    public void addEventListener(IEventListener eventListener) {
		synchronized (eventListeners) {
			eventListeners.add(eventListener);
		}
    }

	/**
	 * Example with the default limit of 50: the first 50 traces in a period are kept, the 51st is
	 * dropped and logs the clamp message once, and later drops are silent until sendTransactions
	 * resets the flag.
	 */
	public final void addTransaction (TransactionComponentData root)
	{
		boolean shouldLog = false;

		synchronized ( fTransactions )
		{
			if (fTransactions.size() < fMaxNumberOfQueuedTTs)
			{
				fTransactions.add (root);
			}
			else if (!fTtClamped)
			{
				shouldLog = true;
				fTtClamped = true;
			}
		}

		if (shouldLog)
		{
			getModuleFeedback().info (getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Transaction_Clamp_Limit_Reached", "introscope.agent.ttClamp", String.valueOf(fMaxNumberOfQueuedTTs) ));
		}

	}

	/**
	 * Values are clamped to the range 1 to 10 before being applied to every thread in the agent
	 * group.
	 */
	public final void setAgentThreadPriority ( int newPriority )
	{
		fAgentThreadFactory.setAllThreadsPriority (newPriority);
	}

	public final int getHarvestPeriodInMillis()
	{
		return fDefaultHarvestBehaviorPeriod;
	}


	/**
	 * access for subclasses to the data accumulator factory
	 */
	protected final DataAccumulatorFactory getDataAccumulatorFactory()
	{
		return fDataAccumulatorFactory;
	}

	/**
	 * access for subclasses to the concurrent AgentMetric pool
	 */
	protected final ConcurrentAgentMetricPool getConcurrentAgentMetricPool()
	{
		return fConcurrentAgentMetricPool;
	}

	protected final IConcurrentMapFactory getConcurrentMapFactory()
	{
		return fConcurrentMapFactory;
	}

	protected final IConcurrentLinkedQueueFactory getConcurrentLinkedQueueFactory()
	{
		return fConcurrentLinkedQueueFactory;
	}

	protected final ComponentTracer getComponentTracer ()
	{
		return fComponentTracer;
	}

	protected final MetricRecordingAdministrator getMetricRecordingAdministrator ()
	{
		return fMetricRecordingAdministrator;
	}

	public final TransactionTraceController getTransactionTraceController()
	{
		return fTransactionTraceController;
	}

	public final ExtensionsTraceController getExtensionsTraceController()
	{
		return fExtensionsTraceController;
	}

	protected final boolean isRecordingEnabled()
	{
		// Recording counts as enabled exactly when the global shut-off flag is clear.
		return ! getMetricRecordingAdministrator().getGlobalShutOff();
	}

	public final int getDataCollectorCount()
	{
		return fMetricRecordingAdministrator.getMetricCount();
	}


	//
	//	concrete implementations of public IAgent methods
	//
	public final Module IAgent_getModule ()
	{
		return fModule;
	}

	public final IModuleFeedbackChannel IAgent_getModuleFeedback ()
	{
		return getModuleFeedback ();
	}

	public final IStringLocalizer IAgent_getStringLocalizer()
	{
		return getStringLocalizer ();
	}

	public final IntervalHeartbeat IAgent_getCommonHeartbeat()
	{
		return getCommonHeartbeat ();
	}

	public final IntervalHeartbeat IAgent_getAsyncInstrumentationHeartbeat ()
	{
		return getAsyncInstrumentationHeartbeat ();
	}

	public final IntervalHeartbeat IAgent_getThreadMonitorHeartbeat ()
	{
		return getThreadMonitorHeartbeat();
	}

	public final IExecutionQueue IAgent_getSharedAsyncQueue()
	{
		return getSharedAsyncQueue ();
	}

	public final void IAgent_setRecordingEnabled (boolean isEnabled)
	{
		//	turn off/on the gobal shut off flag
		getMetricRecordingAdministrator().setGlobalShutOff( ! isEnabled );
	}

	public final DataAccumulatorFactory IAgent_getDataAccumulatorFactory ()
	{
		return getDataAccumulatorFactory();
	}

	public final IDnsService IAgent_getDnsService(){
		return fDnsService;
	}

	public final IConcurrentMapFactory IAgent_getConcurrentMapFactory ()
	{
		return getConcurrentMapFactory ();
	}

	public final IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory ()
	{
		return getConcurrentLinkedQueueFactory();
	}

	public final ComponentTracer IAgent_getComponentTracer ()
	{
		return getComponentTracer ();
	}

	public final MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator ()
	{
		return getMetricRecordingAdministrator ();
	}



	public final TransactionTraceController IAgent_getTransactionTraceController ()
	{
		return getTransactionTraceController ();
	}

	public final ExtensionsTraceController IAgent_getExtensionsTraceController ()
	{
		return getExtensionsTraceController ();
	}


	/**
	 * IAgent interface method to be delegated to common agent code here
	 */
	public final boolean IAgent_isMetricShutOff( AgentMetric metric)
	{
		return getMetricRecordingAdministrator ().isMetricShutOff (metric);
	}

	/**
	 * Any Throwable from reporting is swallowed so the calling thread keeps running; only
	 * ThreadDeath is rethrown.
	 */
	public void IAgent_safeReportError (String message, Throwable t)
	{
		try
		{
			AgentErrorReporter.safeReportError (getModuleFeedback (), message, t);
		}
		catch (ThreadDeath td)
		{
			// something requested that this thread be stopped, let it all happen
			throw td;
		}
		catch (Throwable e)
		{
			// just avoid terminating the thread if something goes wrong with the error reporting
		}
	}

	/**
	 * Same rules as IAgent_safeReportError, at info level.
	 */
	public void IAgent_safeReportInfo (String message, Throwable t)
	{
		try
		{
			AgentErrorReporter.safeReportInfo (getModuleFeedback (), message, t);
		}
		catch (ThreadDeath td)
		{
			// something requested that this thread be stopped, let it all happen
			throw td;
		}
		catch (Throwable e)
		{
			// just avoid terminating the thread if something goes wrong with the error reporting
		}
	}

	/**
	 * Same rules as IAgent_safeReportError, at warning level.
	 */
	public void IAgent_safeReportWarning (String message, Throwable t)
	{
		try
		{
			AgentErrorReporter.safeReportWarning (getModuleFeedback (), message, t);
		}
		catch (ThreadDeath td)
		{
			// something requested that this thread be stopped, let it all happen
			throw td;
		}
		catch (Throwable e)
		{
			// just avoid terminating the thread if something goes wrong with the error reporting
		}
	}

	/**
	 * Does nothing; subclasses may override it to write debug information.
	 */
	public void IAgent_writeDebugInfo(IModuleFeedbackChannel channel) {

	}

	/**
	 * add a listener for agent name change events
	 */
	public void IAgent_addNameChangeListener( INameChangeListener listener )
	{
		synchronized ( fAgentNameChangeNotificationLock )
		{
			// The list allows duplicates, so a listener added twice is notified twice for each
			// change.
			fAgentNameChangeListeners.add( listener );
			//	notify the new listener of the existing value for the agent name (if any)
			//	that way they don't have to separately check that value, before listening
			//	for changes
			//	no local behavior needed beyond that, since separate names and listeners
			//	would never overlap
			if ( fConfiguredAgentName != null )
			{
				/*
				*  because this method will be called by clients possibly from synchronized
				*  methods, we give the listener notification task to the agent's async queue
				*  rather than executing right now
				*/
				getSharedAsyncQueue().IExecutionQueue_addExecutableItem( new AgentNameChangedExecutableItem( new INameChangeListener[] { listener }, fConfiguredAgentName ) );
			}
		}
	}

	/**
	 * remove a listener for agent name change events
	 */
	public void IAgent_removeNameChangeListener( INameChangeListener listener )
	{
		synchronized ( fAgentNameChangeNotificationLock )
		{
			// List.remove takes out only the first matching entry.
			fAgentNameChangeListeners.remove( listener );
		}
	}


	/**
	 * Must be called while holding fAgentNameChangeNotificationLock, as setAgentName does; the
	 * listener array is copied now, so listeners added after this call do not get this notice.
	 */
	private final void notifyAgentNameChanged ( String newAgentName)
	{
		INameChangeListener[] listeners = fAgentNameChangeListeners.toArray( new INameChangeListener[ 0 ] );
		getSharedAsyncQueue ().IExecutionQueue_addExecutableItem ( new AgentNameChangedExecutableItem (listeners, newAgentName) );
	}

	/**
	 * debugging method to retrieve the current values for a given attribute
	 */
	public final ATimeslicedValue[] debug_retrieveCurrentValues( AgentMetric attribute )
	{
		// Calls the gatherer's harvestAndReset, so the values returned here are taken out of the
		// gatherer before the next harvest.
		return retrieveValues ( attribute );
	}

	/**
	 * debugging method to read the internal flag that controls whether this class reports
	 * metrics at harvest time or not
	 */
	public final boolean debug_isRetrievingValues ()
	{
		return fDebugIsRetrievingValues;
	}

	/**
	 * debugging method to set an internal flag that will control whether this class reports
	 * metrics at harvest time or not
	 */
	public final void debug_setRetrievingValues ( boolean flip)
	{
		fDebugIsRetrievingValues = flip;
	}

	/**
	 * debugging method to retrieve the agent name, as configured, not as supplied by a configuration sever
	 */
	public final String debug_returnConfiguredAgentName()
	{
		return fConfiguredAgentName;
	}

	public final void debug_setConfiguredAgentName(String name)
	{
		// Sets the name directly, without the lock and without notifying any listener.
		fConfiguredAgentName = name;
	}

	//
	//	implementation of the IDataAccumulatorTracker method
	//
	public final void IDataAccumulatorTracker_trackAccumulator (IDataAccumulator accumulator)
	{
		// Keyed by the accumulator's metric; untracking passes only the metric.
		fMetricRecordingAdministrator.trackMetric (accumulator.IDataAccumulator_getMetric(), accumulator);
	}

	public final void IDataAccumulatorTracker_untrackAccumulator (IDataAccumulator accumulator)
	{
		fMetricRecordingAdministrator.untrackMetric (accumulator.IDataAccumulator_getMetric());
	}

	/**
	 * called by subclasses after successfully connecting
	 */
	protected void noticeConnected()
	{
		// Turns the toggles back on before clearing the global shut-off, so that recording resumes
		// with every toggle already on.
		fMetricRecordingAdministrator.turnOnAllToggles ();
		//	turn off the global shut off flag
		fMetricRecordingAdministrator.setGlobalShutOff( false );
	}

	protected final void noticeDisconnected()
	{
		// Only trace recording stops; the metric recording flags stay as they are.
		fTransactionTraceController.stopRecording ();
	}

	protected final void noticeConnectionCycleFailed( int cycleCount )
	{
		//	on the first failed connection cycle, turn on the global shutoff flag,
		//	unless the debug flag for retrieving values is set
		if ( ( cycleCount == 1) && ( ! debug_isRetrievingValues() ) )
		{
			fMetricRecordingAdministrator.setGlobalShutOff( true );
		}
	}


	/**
	 * Receives a non-empty array, called outside the fTransactions lock after the post-processors
	 * have run.
	 */
	protected abstract void reportTransactions (TransactionComponentData [] transactions);


	/**
	 *	add the configuration parameter for adjusting agent metric name clamp
	 */
	private void addAgentMetricLimitConfigParameter(
			ConfigurationManager configManager,
			Module module,
			IModuleFeedbackChannel feedback,
			IStringLocalizer localizer
	)
	{
		// Default 50000 and minimum 1000: 999 is rejected and 1000 is accepted; there is no upper
		// limit. An accepted value goes straight to the pool's clamp.
		IntegerConfigurationProperty agentMetricCountParam =
				new IntegerConfigurationProperty( "introscope.agent.metricClamp", new Integer( 50000 ), "Agent_Metric_Limit", null,
													false, //	not mandatory
													true,
													feedback, module, localizer)
				{
					public boolean validate( Object value )
					{
						//	a missing value is only rejected once initialized;
						//	only the lower limit is enforced

						if ( (value == null ) && ( isInitialized() ) )
						{
							throw new IllegalArgumentException ( getLocalizer().IStringLocalizer_getFormattedLocalizedString( "Missing_Agent_Metric_Clamp", toString( value ) ) );
						}

						if ((value != null) && (((Integer)value).intValue() < 1000))
						{
							throw new IllegalArgumentException ( getLocalizer().IStringLocalizer_getFormattedLocalizedString( "Invalid_Agent_Metric_Clamp", toString( value ), new Integer(1000).toString()) );
						}

						return true;
					}

					public void set( Object value )
					{
						fConcurrentAgentMetricPool.setMetricClamp( (Integer)value );
					}
				};

		configManager.add( agentMetricCountParam );
	}

	private BooleanConfigurationProperty createAgentOldConfigurationParameter (Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		// Defaults to false; read in the constructor and in postConstructionInitialize to decide
		// the blame stack allocator and thread-local use.
		BooleanConfigurationProperty retval = new BooleanConfigurationProperty("introscope.agent.configuration.old", Boolean.FALSE,
				"Agent_Old_Configuration", feedback, module, localizer)
		{



		};
		return retval;
	}

	private BooleanConfigurationProperty createUseThreadLocalPoolConfigurationParameter(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		// Defaults to false; together with the property above, it decides at construction whether
		// AgentMetric stops using thread-locals.
		return new BooleanConfigurationProperty("introscope.agent.reduceAgentMemoryOverhead.usecanonicalkeysthreadlocal", Boolean.FALSE,
				"Agent_Canonical_Key_Thread_Local", feedback, module, localizer) {};
	}

	private PositiveIntegerConfigurationProperty createAgentTTLimitConfigParameter (Module module,
																					IModuleFeedbackChannel feedback,
																					IStringLocalizer localizer)
	{
		// Defaults to 50; the constructor reads it once into fMaxNumberOfQueuedTTs.
		PositiveIntegerConfigurationProperty retval = new PositiveIntegerConfigurationProperty("introscope.agent.ttClamp", Integer.valueOf(50),
																							   "Agent_TT_Limit", feedback, module, localizer)
		{

		};

		return retval;
	}

	/**
	 * Daemon group that holds every agent thread, which lets the priority changes find them and
	 * lets uncaught exceptions be logged through the agent feedback.
	 */
	private final class AgentThreadGroup extends ThreadGroup
	{
		public AgentThreadGroup (String name)
		{
			super (name);
			setDaemon(true);
		}

		/**
		 * Example: an IllegalStateException whose message is "Stack trace is thrown for debugging
		 * purposes" is ignored, and any other type, or one with a null message, is not; the match
		 * ignores case.
		 */
		private boolean shouldIgnore (Throwable t)
		{
			if (!(t instanceof IllegalStateException))
			{
				return false;
			}

			IllegalStateException e = (IllegalStateException)t;
			String message = e.getMessage ();
			if (message == null)
			{
				return false;
			}

			if (message.toLowerCase ().contains("stack trace is thrown for debugging purposes"))
			{
				return true;
			}

			return false;
		}

		/**
		 * property that controls the behavior of uncaught exceptions thrown by threads that are members
		 * of this group
		 */
		public void uncaughtException (Thread thread, Throwable t)
		{
			// An ignorable exception skips the error entry but still gets the verbose stack trace
			// below.
			if (!shouldIgnore (t))
			{
				getModuleFeedback ().error (getStringLocalizer().IStringLocalizer_getFormattedLocalizedString ("Agent_Unexpected_Thread_Termination_Error_Message", thread.getName (), t.getClass().getName(), t.getMessage()));
			}
			getModuleFeedback ().verbose (t);

		}
	}


	protected final static String[] getCommonAgentResourceBundleList()
	{
		// A new array is built on every call, so callers may change it without affecting each
		// other.
		return new String[]{	"com.dorratra.introscope.agent.properties.AgentStrings",
								"com.dorratra.introscope.properties.IntroscopeCommonStrings",
								"com.dorratra.introscope.properties.IntroscopeVersionStrings",
								"com.dorratra.introscope.properties.IntroscopeErrorMessages",
								"com.dorratra.properties.CoreCommonStrings",
								"com.dorratra.properties.CoreErrorMessages"
							};
	}

	/**
	 * Creates daemon threads in the agent group, each taking the factory's current priority, and
	 * changes the priority of every live agent thread.
	 */
	private final class AgentThreadFactory implements IThreadFactory
	{
		private final ThreadGroup fThreadGroup;
		private int fPriority;

	    public AgentThreadFactory (String name, int initialPriority)
	    {
			fThreadGroup = new AgentThreadGroup (name);

			// Sets a JVM-wide system property to the group name, so the last agent to be
			// constructed sets the value.
			System.setProperty("com.ca.apm.introscope.threadgroup", name);
			fPriority = initialPriority;
	    }


		public void defineThreadConfigParameter (ConfigurationManager configManager,
											   Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
		{
			// Accepts 1 to 10 or null; an accepted value goes straight to
			// safeSetAllThreadsPriority without further clamping.
			IntegerConfigurationProperty threadPriorityParam =
					new IntegerConfigurationProperty( "introscope.agent.thread.all.priority", new Integer( 5 ), "Thread_Priority",
													  null, false, false, feedback, module, localizer)
					{
						public boolean validate( Object value )
						{
							if ( (value != null) && ( ((Integer)value).intValue() < 1 || ((Integer)value).intValue() > 10 ) )
							{
								throw new IllegalArgumentException( getLocalizer().IStringLocalizer_getFormattedLocalizedString( "Invalid_Thread_Priority", toString( value ) ) );
							}

							//	valid value
							return true;
						}

						public void set( Object value )
						{
							fAgentThreadFactory.safeSetAllThreadsPriority ( ((Integer)value).intValue () );
						}
					};
			configManager.add( threadPriorityParam );
		}

	    private ThreadGroup getAgentThreadGroup()
	    {
	        return fThreadGroup;
	    }

		private int getPriority()
		{
			return fPriority;
		}

		/**
		 * Example: 0 becomes 1 and 15 becomes 10, each with an info message; values already in
		 * range pass unchanged.
		 */
		public void setAllThreadsPriority (int newPriority)
		{
			int actualPriority = newPriority;
			if ( actualPriority < 1 )
			{
				actualPriority = 1;
				fFeedback.info("Value for Agent thread priority was set to an invalid value. Setting the priority to 1");
			}
			if ( actualPriority > 10 )
			{
				actualPriority = 10;
				fFeedback.info("Value for Agent thread priority was set to an invalid value. Setting the priority to 10");
			}
			safeSetAllThreadsPriority (actualPriority);
		}
		/**
		 * Does nothing when the priority is unchanged. activeCount is only an estimate, so only
		 * the count returned by enumerate is used; threads created afterwards take the new
		 * fPriority through the factory.
		 */
		private synchronized void safeSetAllThreadsPriority (int newPriority)
		{
			if (newPriority != fPriority)
			{
			    fPriority = newPriority;

			    ThreadGroup group = getAgentThreadGroup();
			    int estimatedThreadCount = group.activeCount();

			    Thread[] threadList = new Thread[estimatedThreadCount];
			    int actualThreadCount = group.enumerate(threadList);

			    for (int i = 0; i < actualThreadCount; i++)
			    {
			       if (threadList[i] == null)
			        continue;

			       threadList[i].setPriority(newPriority);
			    }
			}
		}

		/**
		 * Synchronized like safeSetAllThreadsPriority, so a new thread never reads a priority that
		 * is being changed.
		 */
		public synchronized Thread IThreadFactory_createNewThread (String nameFragment, Runnable toRun)
		{
			return IThreadFactory_createNewThread(Thread.NORM_PRIORITY, nameFragment, toRun);
		}

		public synchronized Thread IThreadFactory_createNewThread (int priority, String nameFragment, Runnable toRun)
		{
            Thread result = new AgentFactoryThread (getAgentThreadGroup(), toRun, nameFragment);
            result.setDaemon(true);
            result.setPriority( getPriority() );	// factory-wide priority
			return result;
		}
	}

	/**
	 * The list is copied and cleared, and the clamp flag reset, in one step under the lock;
	 * post-processing and reporting happen outside it, so new traces can be queued while a batch
	 * is sent.
	 */
	private final void sendTransactions ()
	{
		TransactionComponentData [] result = kEmptyTransactionArray;

		synchronized (fTransactions)
		{
			result = fTransactions.toArray( kEmptyTransactionArray );
			fTransactions.clear();
            fTtClamped = false;
		}

		// send outside lock, only if there is something to send
        if (result.length > 0)
        {
            postProcessTransactions(result);
		    reportTransactions (result);
            result = null;
        }
		
	}
	
	/**
	 * Each processor sees every transaction in order; if a processor throws, it skips the rest of
	 * this batch, while the other processors still run.
	 */
	private final void postProcessTransactions(TransactionComponentData[] transactions)
    {
        List<IEventListener> copyOfEventProcessors;

        synchronized (eventPostProcessor) {
            if (eventPostProcessor.isEmpty()) {
				copyOfEventProcessors = Collections.emptyList();
            } else {
                copyOfEventProcessors = new ArrayList<IEventListener>(eventPostProcessor);
            }
        }

        for (int i = 0; i < copyOfEventProcessors.size(); i++) 
        {
            IEventListener eventProcessor = copyOfEventProcessors.get(i);
            try 
            {
                for (int j =0; j < transactions.length; j++)
                {   
                    eventProcessor.noticeEvent(transactions[j]);
                }    
            } 
            catch (ThreadDeath e) 
            {
                throw e;
            } 
            catch (Throwable throwable) 
            {
                getModuleFeedback().error("Error while post processing an transaction event", throwable);
            }
        }
    }

    public void addTransactionTraceEventPostProcessor(IEventListener eventProccesor)
    {
        synchronized (eventPostProcessor) 
        {
            eventPostProcessor.add(eventProccesor);
        }
    }

    /**
     * A pending rename is tried first: if doReportAgentNameChange returns false, the flag stays
     * set and the rename is tried again at the next harvest. Example: type 2 with a pending rename
     * is reported as type 1 and takes the snapshot with true. The traces are sent after the
     * metrics.
     */
    public final void harvest(long when, int timesliceType)
	{
		getModuleFeedback().trace(sModule, "processTimeslice: timeslice type ="+ timesliceType);

		//	do after the agent name is available from the server, 
		//	so that the harvest doesn't report data under the wrong name.
		synchronized( fRenameAgentLock )
		{
			if ( fShouldRenameAgent )
			{
				fShouldRenameAgent = ! doReportAgentNameChange( fRenamedAgentName );
				if (timesliceType == 2)
				{	// after a rename, report timeslice type 1 instead of type 2
					timesliceType = 1;
				}
			}
		}
		MetricRecordingAdministrator adminObject = getMetricRecordingAdministrator();
		
		// retrieve harvest data 
		TimesliceMetricSnapshot snapshot;
		if (timesliceType == 1)
		{
			snapshot = adminObject.getTimesliceMetricSnapshot( true );
		}
		else
		{
			snapshot = adminObject.getTimesliceMetricSnapshot(false);
		}

		doReportTimeslice (snapshot.getNewMetrics(), getMetricData(snapshot.getAccumulators(), when), snapshot.getDeadMetrics(), timesliceType);
		sendTransactions ();
	}

	public final void setAgentName (String agentName)
	{
		// The name must be non-empty; when it equals the current name exactly (compareTo is 0),
		// nothing happens.
		Assertion.wilyAssert ( ! StringUtils.isEmpty(agentName), "empty agent name in EnterpriseAgent.setAgentName");

		boolean isFirstName = false;
		boolean hasChanged = true;

		synchronized (fAgentNameChangeNotificationLock)
		{
			// The first name runs the naming hook, while any later change is deferred to the next
			// harvest through renameAgent; in both cases listeners are queued for notice while the
			// lock is held.
			if (fConfiguredAgentName == null)
			{
				isFirstName = true;
			}
			else if ( fConfiguredAgentName.compareTo (agentName) == 0 )
			{
				hasChanged = false;
			}

			if ( hasChanged )
			{
				fConfiguredAgentName = agentName;
				notifyAgentNameChanged(agentName);
			}
		}

		if (hasChanged)
		{
			if (isFirstName)
			{
				fFeedback.info ("Initial agent name set to " + agentName);
				doPostAgentNamingInitialization( agentName );
			}
			else
			{
				renameAgent(agentName);
			}
		}
	}

	/**
	 * Only records the new name; the server is told at the next harvest, and a later call before
	 * that replaces the pending name.
	 */
	protected final void renameAgent (String newName)
	{
		getModuleFeedback().info( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Agent_Renaming_Agent_Message", newName ) );
		synchronized ( fRenameAgentLock )
		{
			fShouldRenameAgent = true;
			fRenamedAgentName = newName;
		}
	}

	protected abstract void doReportTimeslice( AgentMetric[] newMetrics, AgentMetricData [] accumulators, AgentMetric[] closedMetrics, int timesliceType);

	protected abstract boolean doReportAgentNameChange (String newName);

	/**
	 * Accumulators for kNullAgentMetric are skipped and reported by one debug line per call; every
	 * other accumulator adds one binding per value that its gatherer returns.
	 */
	private final AgentMetricData [] getMetricData( Enumeration accumulatorSnapshot, long when)
	{
		ArrayList<AgentMetricData> bindings = new ArrayList<AgentMetricData>();
		boolean isNullAgentMetricPresent = false;
		Frequency frequency = Frequency.getFrequencyInMillis((long) getHarvestPeriodInMillis());

		while ( accumulatorSnapshot.hasMoreElements() )
		{
			IDataAccumulator currentAccumulator = (IDataAccumulator)accumulatorSnapshot.nextElement();
			AgentMetric metric = currentAccumulator.IDataAccumulator_getMetric();
			if (metric != AgentMetric.kNullAgentMetric) {
				IGatherer gatherer = currentAccumulator.IDataAccumulator_getGatherer();
			    ATimeslicedValue [] results = gatherer.IGatherer_harvestAndReset ( when );

				for ( int x = 0; x < results.length; x++ )
				{
					AgentMetricData newBinding = new AgentMetricData( metric, frequency, results[ x ] );
					bindings.add( newBinding );
				}
			}
			else {
				isNullAgentMetricPresent = true; // debug purpose only
			}
		}
		if (isNullAgentMetricPresent) getModuleFeedback().debug("Null Agent Metric has been received by the agent due to unknown reason.");
		return bindings.toArray( AgentMetricData.kZeroLengthESETimeslicedBindingArray );
	}

	/**
	 * Returns an empty array when no accumulator is tracked for the metric.
	 */
	private final ATimeslicedValue[] retrieveValues( AgentMetric attribute )
	{
		Assertion.wilyAssert ( debug_isRetrievingValues(), "should not be asking to retrieve values" + "without first setting debug_setRetrievingValues(true)" );
		ATimeslicedValue results[] = new ATimeslicedValue[ 0 ]; //	means no active timeslices, but assumed for tests
		IDataAccumulator accumulator = fMetricRecordingAdministrator.getDataAccumulator( attribute );
		if ( accumulator != null )
		{
			IGatherer gatherer = accumulator.IDataAccumulator_getGatherer();
			results = gatherer.IGatherer_harvestAndReset (  MasterClock.currentTimeMillis() );
		}
		return results;
	}

	/**
	 * Runs on the shared async queue; a listener that throws ends the loop, so later listeners in
	 * the array miss this notice.
	 */
	private static final class AgentNameChangedExecutableItem extends ASimpleExecutableItem
	{
		private final INameChangeListener[] fListeners;
		private final String fAgentName;

		AgentNameChangedExecutableItem( INameChangeListener[] listeners, String agentName )
		{
			fListeners = listeners;
			fAgentName = agentName;
		}

		public void IExecutableItem_execute()
		{
			if ( fListeners != null )
			{
				int x;
				for( x = 0; x < fListeners.length; x++ )
				{
					fListeners[ x ].INameChangeListener_nameChanged( fAgentName );
				}
			}
		}
	}

	/**
	 * Sends every trace reported by either trace controller into IAgent_queueEvent, where it is
	 * queued and passed to the event listeners.
	 */
	private final class TransactionTraceHandler implements ITransactionTraceListener
	{
		public void ITransactionTraceListener_reportTransaction ( TransactionComponentData root)
		{
            IAgent_queueEvent(root);
		}
	}

    @Override
    abstract public IResource IAgent_getConfigurationResource();

	/**
	 * Does nothing here; the helper is not stored.
	 */
	@Override
	public void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper helper){

	}

	/**
	 * Finder status and failure messages go to debug, and only the found path is logged at info.
	 */
	@Override
	public void IResourceFinderFeedback_feedbackStatus(String message){
		getModuleFeedback().debug(message);
	}

	@Override
	public void IResourceFinderFeedback_feedbackFailure(String message){
		getModuleFeedback().debug(message);
	}

	@Override
	public void IResourceFinderFeedback_feedbackSuccess(String path){
		getModuleFeedback().info(path);
	}

	public IStringLocalizer IResourceFinderFeedback_getStringLocalizer(){
		return getStringLocalizer();
	}

	/**
	 * May return null when the configuration heartbeat could not be created.
	 */
	public IntervalHeartbeat IAgent_getConfigHeartbeat(){
		return fConfigHeartBeat;
	}

	@Override
	public final ConfigurationManager IAgent_getConfigurationManager()
	{
		return fConfigManager;
	}

	@Override
	public IOverheadManager IAgent_getOverheadManager()
	{
		return getOverHeadManager();
	}

	@Override
	public void setBoundaryDetectionTraceRecorder(TraceRecorder recorder) {
		stackTraceRecorder = recorder;
	}

	@Override
	public TraceRecorder getBoundaryDetectionTraceRecorder() {
		return stackTraceRecorder;
	}

	/**
	 * Case-sensitive exact match on the name; any other name, including a differently cased one,
	 * gives JavaAgent.
	 */
	private KAgentConstants.EAgentType getType() {
		if (fName.equals("InfrastructureAgent")) {
			return KAgentConstants.EAgentType.InfrastructureAgent;
		}
		else return KAgentConstants.EAgentType.JavaAgent;
	}

	public KAgentConstants.EAgentType IAgent_getType() // JavaAgent unless the agent is named InfrastructureAgent
	{
		return fType;
	}

	/**
	 * Returns the previous service, which may be null, so the caller can restore it.
	 */
	public IAgentMetricCalculatorService IAgent_setAgentCalculatorService( IAgentMetricCalculatorService service )
	{
		IAgentMetricCalculatorService old = fAgentCalculatorService;
		fAgentCalculatorService = service;
		return old;
	}

	public IAgentMetricCalculatorService IAgent_getAgentCalculatorService()
	{
		return fAgentCalculatorService;
	}

}
