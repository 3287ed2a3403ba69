/*
 * Keeps an agent connected to a remote metrics server and sends its reports there. connectInternal
 * and connectInternalAdvanced open a client connection, ask the server's load balancer whether to
 * stay or go elsewhere, then register the agent through an agent bridge service and tell listeners
 * the connection is up. Reports such as timeslices, transactions, renames and status changes are
 * wrapped as commands on a reporting queue that harvest drains, and bridge or app-map commands go
 * through a separate command queue. Named agent bridges let one process report as several agents:
 * metrics and transactions marked with kBridgeRoutingPrefix are split off and sent over that
 * bridge's own registration. The connection thread, reporting callers and observer callbacks share
 * the connected server, the bridge services and the negotiated name, which are guarded by the
 * instance monitor, volatile fields and per-name locks.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.autotracing.AutoTracingTriggerServiceBean;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.stalemetric.StaleMetricService;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAgentManager;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancerNotificationListener;
import com.dorratra.introscope.spec.server.beans.loadbalancing.LoadBalancerNotificationCallback;
import com.dorratra.introscope.spec.server.beans.loadbalancing.NoCollectorAvailableException;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.WaitException;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackToCalledMetricConverter;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.MessageServiceRegistry;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.ObserverAction;
import com.dorratra.util.ObserverTracker;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

/**
 * An implementation of IServerConnectionManager.  This is a factory
 * for various services (bean communication) as well as a central
 * point for all bean calls.
 * 
 * 
 */

public class IsengardServerConnectionManager implements com.dorratra.isengard.api.IIsengardClient, IServerConnectionManager
{
	/**
	 * Feedback module tag used for every log call in this class and handed to both capture-log
	 * configuration properties.
	 */
	private static final Module sModule = new Module("IsengardServerConnectionManager");

	/**
	 * Sent to the load balancer and in the register call at each handshake; reportClientNameChange
	 * replaces it at runtime, so the next connection attempt uses the new value.
	 */
	private volatile String fRequestedAgentName;      // the name to be sent during handshake
	/**
	 * Set from the register call's reply in doInitialHandshake or from a server push in
	 * handleReceiveActualAgentName; stays null until the first successful registration.
	 */
	private volatile String fActualAgentName;    // the name to be used after the name has been assigned by EM
	/**
	 * Copied from the requested name at each handshake so reportClientNameChange can tell when a
	 * rename has already been applied by the connection attempt.
	 */
	private volatile String fLastUsedAgentName;    // the name which the connection thread used while connecting to EM
	/**
	 * Holds IServerConnectionObserver instances; they are reached only through
	 * asyncNotifyObservers, which queues the call, or syncNotifyObservers, which runs it on the
	 * caller's thread.
	 */
	private final ObserverTracker fClientObservers;
	/**
	 * Created in the constructor from fConnectionRunnable but started only by connect(); the
	 * runnable is also kept so lostConnectionToIsengardServer and the load-balancer listener can
	 * flag it with setLostConnection.
	 */
	private final Thread fConnectionThread;   // the thread which manages the connection to the
											  // enterprise manager.
	private final ConnectionThread fConnectionRunnable;

	/**
	 * Logging sink shared with the queues, the registry, the client connections and the
	 * configuration properties built in this class.
	 */
	private final IModuleFeedbackChannel fFeedbackChannel;
	private final IStringLocalizer fLocalizer;

    /**
     * Default client transport settings, passed to every new IsengardClientConnection; the
     * serialization mode is fixed in the constructor, while the capture-log stream and limit can
     * be changed at runtime through the hot properties.
     */
    private final TransportConfiguration fTransportConfig;
	private final IThreadFactory fThreadFactory;
	/**
	 * Runs observer callbacks and name-change notifications away from the thread that raised them,
	 * so slow listeners do not hold up connection handling.
	 */
	private IExecutionQueue fExecutionQueue;
	/**
	 * Given to each ConnectedServer and updated with extra servers when the load balancer pushes a
	 * new list through LoadBalancerNotificationListener.
	 */
	private final IServerFailoverPolicy fFailoverPolicy;


	/**
	 * Replaced under the instance monitor on every connection attempt, and read through the
	 * synchronized getConnectedServer; null only before the first attempt.
	 */
	private ConnectedServer fConnectedServer;
	

	/**
	 * Registered as a connection observer in the constructor; sendNextItem takes one command from
	 * it per call and harvest keeps calling until it reports nothing more.
	 */
	private final ReportingQueue fReportingQueue;             // client message FIFO reporting queue. 
	
	/**
	 * Started in the constructor, before any connection exists, and fed the wrapped commands from
	 * both addToCommandQueue overloads.
	 */
	private final CommandQueue fCommandQueue;  
	/**
	 * Shared converter that derives the called-metric bindings from the blame data in each
	 * timeslice passed to reportTimeslice.
	 */
	private final BlameStackToCalledMetricConverter fMetricConverter;
	/**
	 * Recording is restarted before each handshake, and its supported filter types are sent with
	 * every register call, including those for named bridges.
	 */
	private final TransactionTraceController	fTransactionTraceController;
	
	/**
	 * Guarded by the instance monitor; its members are called synchronously, on the notifying
	 * thread, whenever the connection goes up or down.
	 */
	private final List/*<IServerConnectionNotification>*/ fConnectionNotification;  // List of observers for new connections.
	
	/**
	 * Sending data is initiated by a an Advanced Connection and signaled via
	 * sendData = true in ReconnectInfo
	 */
	private volatile boolean fShouldSendData;
	
	/**
	 * Cached after the first successful lookup in getAgent; a failed lookup leaves it null and the
	 * lookup is retried on the next call.
	 */
	private IAgent fAgent;
    
    /**
     * Host, IP address, process name and cloned flag, fixed at construction and sent with every
     * load-balancer and register request.
     */
    private final ClientInfo fClientInfo; //cache the client info

    /**
     * Both control channels are created anew for each handshake on that connection's post office,
     * and are closed when the connection is lost or the handshake fails.
     */
    private AsyncAgentControlChannel fAsyncAgentControlChannel;
    /**
     * Its service info is passed to createNewAgentBridgeService with the async pipe address so the
     * server can reach the agent on both channels; named bridges build theirs on this channel's
     * post office.
     */
    private SyncAgentControlChannel fSyncAgentControlChannel;
    /**
     * Looked up at each handshake; creates the service for the main bridge and for every named
     * bridge.
     */
    private IAgentManager fAgentManager;
    /**
     * Main bridge for this agent. Commands built with it, such as TransactionAgentCommand, take
     * the reference at queuing time, while the anonymous commands in
     * reportDynamicInstrumentationStatusChanged and setMetricShutoffState read this field when
     * they run.
     */
    private IAgentBridgeService fAgentBridge;				// dispatch agent messages to the server

    //concurrency protection mechanism for fNamedAgentBridges

    private final ConcurrentHashMap<String, NamedAgentBridgeInfo> fNamedAgentBridges = new ConcurrentHashMap<String, NamedAgentBridgeInfo>();	// map agent names to connections
    /**
     * Per-name lock for fNamedAgentBridges: add, remove, connect and reconnect of a single bridge
     * name are serialized, while operations on different names can proceed together.
     */
    private final com.dorratra.util.adt.ConcurrentStripLockByKey lockByKey = new com.dorratra.util.adt.ConcurrentStripLockByKey();
    /**
     * Switched to true by the first addNamedAgentBridge and never reset here; once true, every
     * transaction and timeslice report goes through the splitting path, even if all bridges have
     * since been removed.
     */
    private final java.util.concurrent.atomic.AtomicBoolean isAgentBridgeInitialized = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Looked up at each handshake and captured by AgentCommandAppMapServiceWrapper when an app-map
     * command is queued.
     */
    private IAppMapAgentService fAppMapAgentService;		//Dispatches Name Mapping Commands
    
    /**
     * Static, so shared by every instance; maps a bridge metric name with its routing prefix
     * stripped to its AgentMetric, and is cleared whole once it grows past sMetricClampSize.
     */
    private static final Map sNamedAgentBridgeMetricCache = new java.util.concurrent.ConcurrentHashMap();
    /**
     * Starts at 10000 and is replaced by getMetricClampSize when the first named bridge is added
     * and each time the cache is cleared.
     */
    private static int sMetricClampSize = 10000;

    /**
     * Set at the start of each connection attempt; its socket type goes into every register call
     * and getCurrentServer returns it.
     */
    private volatile ServerInstanceLocator fServerLocator;
    /**
     * Guarded by the instance monitor; every member is notified through the execution queue, never
     * on the caller's thread.
     */
    private LinkedList/*<INameChangeListener>*/ fNameChangeListeners;


	/**
	 * Loader name to loader; registerClassLoaders replays every entry into each new connection's
	 * post office hub, so loaders registered while disconnected still reach later connections.
	 */
	private Map fClassLoaderMap;
	/**
	 * Most recent client connection; serverWentAway tears it down and sets it to null, so the
	 * connect methods keep their own local copy for error handling.
	 */
	private IsengardClientConnection fConnectionInProgress;

	/**
	 * Acts both as a connection observer and as a negotiated-name listener; the constructor
	 * registers it for both.
	 */
	private final AgentMessageServiceRegistry fMessageServiceRegistry;
	/**
	 * Gathers metrics when harvest runs and supplies the harvest period.
	 */
	private IAgentHarvester fHarvester;

    // 0: sliced metrics, 1: initial long timeslice, 2: normal timeslice
    private int fTimesliceType= 0;


	/**
	 * Counts items sent by sendNextItem; watchDog compares it with fWatchdogCommandCount, and
	 * doInitialize swaps in a fresh counter at zero.
	 */
	private AtomicInteger fCommandCount = new AtomicInteger(0);

	/**
	 * watchDog's last snapshot of fCommandCount. connectInternal sets it to 0; doInitialize sets
	 * it to -1 so the first check after an advanced connect, with the counter at 0, cannot match
	 * and disconnect.
	 */
	private volatile int fWatchdogCommandCount;


	/**
	 * Refers to the same array as KTransactionTraceConstants.kAgentTransactionTraceFilterTypes;
	 * the register calls here send the controller's list from
	 * getSupportedTransactionTraceFilterTypes instead.
	 */
	public static final int[] kSupportedTransactionTraceFilterTypes = KTransactionTraceConstants.kAgentTransactionTraceFilterTypes;

	/**
	 * Marks data for a named bridge: a metric whose first segment is "!BRIDGE!shop", or a
	 * transaction resource such as "!BRIDGE!shop|Backend", is routed to the bridge named "shop".
	 */
	public static final String kBridgeRoutingPrefix = "!BRIDGE!";

    /**
     * Delegates to the full constructor with a new ConfigurationManager built over new
     * IndexedProperties, so the capture-log properties are registered with that manager rather
     * than a shared one.
     */
    public IsengardServerConnectionManager( IServerFailoverPolicy failoverPolicy,
                                            String hostname,
                                            String ipAddress,
                                            String processName,
                                            String requestedAgentName,
                                            boolean clonedAgent,
                                                        int serializationMode,
                                            IModuleFeedbackChannel feedback,
                                            IStringLocalizer localizer,
                                            IThreadFactory threadFactory,
                                            IExecutionQueue executionQueue,
                                            TransactionTraceController transactionTraceController,
                                            IAgentHarvester harvester,
											IntervalHeartbeat heartbeat)
            throws IsengardException {
		this(failoverPolicy,
			 hostname,
			 ipAddress,
			 processName,
			 requestedAgentName,
			 clonedAgent,
			 serializationMode,
			 feedback,
			 localizer,
			 threadFactory,
			 executionQueue,
			 transactionTraceController,
			 harvester,
			 heartbeat,
			 new com.dorratra.util.properties.hot.ConfigurationManager(feedback, localizer, new com.dorratra.util.properties.IndexedProperties()));
    }

	/**
	 * The order of assignments matters: the localizer and feedback channel must be set before
	 * initializeCaptureLogStream reads them, and the transport configuration must exist before its
	 * setters run. The queues and registry are registered as observers before the connection
	 * thread is built, and the thread is not started here.
	 */
	public IsengardServerConnectionManager(IServerFailoverPolicy failoverPolicy,
													String hostname,
													String ipAddress,
													String processName,
													String requestedAgentName,
													boolean clonedAgent,
													int serializationMode,
													IModuleFeedbackChannel feedback,
													IStringLocalizer localizer,
													IThreadFactory threadFactory,
													IExecutionQueue executionQueue,
													TransactionTraceController transactionTraceController,
													IAgentHarvester harvester,
													IntervalHeartbeat heartbeat,
                                                    com.dorratra.util.properties.hot.ConfigurationManager manager)
            throws IsengardException {
		
		//perform property init
		fFeedbackChannel = feedback;
		// Needed by initializeCaptureLogStream a few lines below, which passes it to both
		// properties it creates.
		fLocalizer = localizer;
		fHarvester = harvester;
		// The registry gets this manager so it can work against the current connection; it is also
		// added as an observer and a name listener further down.
		fMessageServiceRegistry = new AgentMessageServiceRegistry(feedback, this);

		fRequestedAgentName = requestedAgentName;
		fClientInfo = new ClientInfo(hostname, ipAddress, processName, clonedAgent);
		// Serialization mode is applied before any connection exists, because every
		// IsengardClientConnection takes this same configuration object.
		fTransportConfig = TransportConfiguration.getDefaultClientConfiguration();
		fTransportConfig.setSerializationMode(serializationMode);
		// Registering the properties may apply their current values at once, writing into
		// fTransportConfig, which is why this runs after fTransportConfig has been assigned.
		initializeCaptureLogStream(manager);

		//initialize members

		fExecutionQueue = executionQueue;
		fThreadFactory = threadFactory;
		fClientObservers = new ObserverTracker(feedback);

		fConnectionNotification = new LinkedList();
		fNameChangeListeners = new LinkedList();
		fTransactionTraceController = transactionTraceController;

		fFailoverPolicy = failoverPolicy;
		// Reporting queue for metrics, transactions and control commands; harvest drains it.
		fReportingQueue = new ReportingQueue(manager, localizer, feedback);
		fCommandQueue = new CommandQueue(manager, threadFactory, localizer, feedback);
		// Started immediately so that commands can be queued before the first connection.
		fCommandQueue.start();  

		// These three hear serverConnected and serverDisconnected only through
		// asyncNotifyObservers, so their callbacks run on the execution queue and not on the
		// connecting thread.
		addConnectionObserver(fReportingQueue);
		addConnectionObserver(fCommandQueue);
		addConnectionObserver(fMessageServiceRegistry);
		// The registry also learns each negotiated agent name; since no name has been negotiated
		// yet, nothing is queued for it at this point.
		addNegotiatedNameChangeListener(fMessageServiceRegistry);
																																		
		fConnectionRunnable = new ConnectionThread(this, manager);
		// Thread is built through the supplied factory and named "Agent ServerConnection";
		// connect() starts it.
		fConnectionThread = threadFactory.IThreadFactory_createNewThread("Agent ServerConnection", fConnectionRunnable);
		
		//initialize global objects
		fMetricConverter = BlameStackToCalledMetricConverter.getInstance();
		// Filled by registerClassloader and replayed into each new connection.
		fClassLoaderMap = new HashMap();
    }
    
	/**
	 * Registers two hot properties that steer the transport's capture log: a file target and a
	 * size limit. Both write straight into fTransportConfig, so a change only takes effect for
	 * connections created after it.
	 */
	void initializeCaptureLogStream(com.dorratra.util.properties.hot.ConfigurationManager cm) {
        ConfigurationProperty captureLogFileProperty = 
			new ConfigurationProperty("introscope.agent.connection.capture.log.file",
									  /* Default value */ null,
									  getFeedbackChannel(),
									  sModule,
									  fLocalizer) {
					// A String value of "stdout" selects System.out, any other String is opened as
					// a file in append mode, and a null or non-String value clears the capture
					// stream.
					public void set(Object value) {
						String captureLogFile = null;
						if (value instanceof String) {
							captureLogFile = (String)value;
						}
						if (captureLogFile != null) {
							if (captureLogFile.equals("stdout")) {
                                fTransportConfig.setCaptureLogStream(System.out); 
							} else {
								try {
                                    // If the file cannot be opened, only a warning is logged and
                                    // the previously configured stream stays in place.
                                    fTransportConfig.setCaptureLogStream(new java.io.FileOutputStream(captureLogFile, true)); // true -> append to existing file
								} catch (java.io.FileNotFoundException e) {
                                    fFeedbackChannel.warn("Failed to set Isengard Capture Logfile: "+e.toString());
								} 
							}
						} else {
                            // Null is reached both for the null default and for values that are
                            // not Strings, so either one turns capture logging off.
                            fTransportConfig.setCaptureLogStream(null); 
						}
					}
				};
        cm.add(captureLogFileProperty, true); 

        PositiveLongConfigurationProperty limitProperty = 
			new PositiveLongConfigurationProperty("introscope.agent.connection.capture.log.limit",
												  /* Default value */ null,
												  getFeedbackChannel(),
												  sModule,
												  fLocalizer) {
					// Only Long values are applied; any other value, including the null default,
					// leaves the current limit unchanged.
					public void set(Object value) {
						if (value instanceof Long) {
							long limit = ((Long)value).longValue();
							fTransportConfig.setCaptureLogLimit(limit);
						}
					}
				};
        cm.add(limitProperty, true); 
	}
	

    /**
     * Delegates to the current ConnectedServer even if its connection has since dropped; the
     * BeanActivationException is thrown only while no connection attempt has yet set a server.
     */
    public void addBean(Class beanClass, Object param) throws BeanActivationException {
        ConnectedServer server = getConnectedServer();
        if (server != null) {
            server.addBean(beanClass, param);
        }
        else {
            throw new BeanActivationException("No server is connected");
        }
    }

    /**
     * Used in naming service factory creation.
     */
	public MessageServiceRegistry getMessageServiceRegistry() {
		return fMessageServiceRegistry;
	}
	
	/**
	 * @return can be null if connection isn't bootstrapped.
	 */
	public synchronized ConnectedServer getConnectedServer() {
		// Synchronized so readers see the value written inside the synchronized blocks of
		// connectInternal and connectInternalAdvanced.
		return fConnectedServer;
	}
	
	
	/**
	 * Registers a client with the handler.
	 * @param observer The registering client implementor.
	 */
    public void addConnectionObserver(IServerConnectionObserver observer) {
		// Unlike the IServerConnectionNotification overload, this does not signal a connection
		// that is already up; the observer hears only later events, and through the execution
		// queue.
		fClientObservers.addObserver(observer);
    }


	/**
	 * If the connection is already up, connectionUp is called at once on the caller's thread
	 * before the listener is stored; an exception from it is logged and the listener is still
	 * added, so it still receives later up and down events.
	 */
	public synchronized void addConnectionObserver(IServerConnectionNotification notification) {
		if (isConnected()) {
			// can throw
			try {
				notification.connectionUp();
			} catch (Exception exe) {
				getFeedbackChannel().warn(sModule,
										  "Error in connection observer " + notification.getClass().getName() + " while added: " + exe.toString());
				getFeedbackChannel().debug(sModule, "Exception: ", exe);
			}
		}
		fConnectionNotification.add(notification);
	}

	/**
	 * Synchronized with the notify methods, which iterate over a copy, so a removal never disturbs
	 * a notification already under way.
	 */
	public synchronized void removeConnectionObserver(IServerConnectionNotification notification) {
		fConnectionNotification.remove(notification);
	}

	/**
	 * Starts the connection thread only if it is not running; a call made while it is alive is
	 * logged at trace level and has no other effect.
	 */
	public void connect() {
		if (!fConnectionThread.isAlive()) {
			getFeedbackChannel().trace(sModule, "connect");
			fConnectionThread.start();
		}
		else {
			getFeedbackChannel().trace(sModule, "ServerConnection thread is alive: not connecting");
		}
	}

	/**
	 * Logs the server being left, or "unknown" if no server was ever set, then reuses
	 * serverWentAway; the connection thread itself is not stopped.
	 */
	public void disconnect() {
		getFeedbackChannel().trace(sModule, "disconnect");
        // need to treat it like a lost connection as far as reference counting
        //close the connection without shutting down anything.


		getFeedbackChannel().warn(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Disconnect_Message",(getConnectedServer() == null ? "unknown" : getConnectedServer().getServerLocator().toString())));
		
		serverWentAway();
	}

    /**
     * The loader is registered with the live post office hub only while connected, but it is
     * always stored, so registerClassLoaders hands it to the next connection; a repeated name
     * replaces the earlier loader.
     */
    public synchronized void registerClassloader(String loaderName, ClassLoader loader) {
        if (isConnected()) {
            PostOfficeHub poHub = getPostOffice().getPostOfficeHub();
            poHub.registerClassLoader(loader, loaderName);
        }
        fClassLoaderMap.put(loaderName, loader);
    }

    /**
     * Removal from the hub happens only when the name was known and a connection is up; otherwise
     * dropping the map entry is all that is needed, since the next connection never sees it.
     */
    public synchronized void unregisterClassloader(String loaderName) {
        ClassLoader loader = (ClassLoader)fClassLoaderMap.remove(loaderName);
        if (loader != null && isConnected()) {
            PostOfficeHub poHub = getPostOffice().getPostOfficeHub();
            poHub.unregisterClassLoader(loader, loaderName);
        }
    }

	/**
	 * Add a command to the reporting queue.
	 *
	 * @param command The command to enqueue.
     */

	public boolean addToReportingQueue(IAgentCommand command) {
		// The current main bridge reference is handed to the queue with the command.
		getFeedbackChannel().trace(sModule, "addToReportingQueue");
        return fReportingQueue.add(command, fAgentBridge);
	}

	/**
	 * Only valid when there is a valid server to note payback/connected
	 */
	public boolean isConnected() {
		// True only if a server has been set and its connection reports itself up, so a server
		// left over from a dropped connection gives false.
		ConnectedServer server = getConnectedServer();
		return ((server != null) && (server.isConnected()));
	}


	public boolean isConnectedToPrimaryEM() {
		// False while no server is set; otherwise the ConnectedServer decides.
		ConnectedServer server = getConnectedServer();
		return ((server != null) && (server.isConnectedToPrimaryEM()));		

	}
	
	/**
	 * Valid only when there is a connection to the collector.
	 * May return null asynchronously with connection termination.
	 * @return The post office of the connected server, or null if none is connected.
	 */
	public com.dorratra.isengard.postoffice.PostOffice getPostOffice() {
		ConnectedServer server = getConnectedServer();
		if (server == null) {
			return null;
		}
		return server.getPostOffice();
	}

	/**
	 * Callback from the client connection once its transport is up; the handshake is driven by the
	 * connect methods instead.
	 */
	public void connectedToIsengardServer() {
		// once the connection is established, nothing really needs to happen here
		// everything happens internally in the client connection class
	}

	/**
	 * Stops data sending first so harvest stops gathering, closes both control channels, tells
	 * listeners the connection is down, and finally marks the connection runnable as having lost
	 * its connection.
	 */
	public void lostConnectionToIsengardServer() {
        setStartSendingData(false);
        if (fAsyncAgentControlChannel != null) {
            fAsyncAgentControlChannel.close();
        }
        if (fSyncAgentControlChannel != null) {
            fSyncAgentControlChannel.close();
        }
		notifyListenersConnectionDown();
		fConnectionRunnable.setLostConnection(true);
	}

	/**
	 * Builds fresh control channels on the new connection, asks the agent manager for a bridge
	 * service bound to them, looks up the bridge and app-map services, then registers the agent
	 * with its client info, requested name, okToDisconnect flag, socket type and filter types. The
	 * name the server returns becomes the actual name. Any failure closes the channels and is
	 * reported as NoCollectorAvailableException, with the cause logged only at debug level.
	 */
	private void doInitialHandshake(IsengardClientConnection connection, boolean advanced, boolean okToDisconnect) throws NoCollectorAvailableException {
		try {
            
            fAsyncAgentControlChannel = new AsyncAgentControlChannel(this,
                                                                                                                        connection.getPostOffice());
            fSyncAgentControlChannel = new SyncAgentControlChannel(this,
                                                                   connection.getPostOffice());


            fAgentManager = MessageServiceFactory.getService(
                                                                                    connection.getPostOffice(), IAgentManager.class);

            
            MessageServiceInfo agentBridgeInfo =
                fAgentManager.createNewAgentBridgeService(fAsyncAgentControlChannel.getPipeAddress(),
                                                          fSyncAgentControlChannel.getServiceInfo());

            fAgentBridge = MessageServiceFactory.getService(
                getPostOffice(), IAgentBridgeService.class, agentBridgeInfo);
            fAppMapAgentService = MessageServiceFactory.getService(
            getPostOffice(), IAppMapAgentService.class);

			// The register call's return value is the name the server assigned, which may differ
			// from the one requested.
			fActualAgentName = fAgentBridge.handleRegisterAgent(
                fClientInfo.getHostName(), fClientInfo.getIPAddress(), fClientInfo.getProcessName(),
                fRequestedAgentName, fClientInfo.isClonedAgent(), okToDisconnect, fServerLocator.getSocketType(), getSupportedTransactionTraceFilterTypes());

            if (getFeedbackChannel().isTraceEnabled(sModule)) {
                getFeedbackChannel().trace(sModule, "AGENT-NAME: doInitialHandshake - Actual Agent Name: " + fActualAgentName);
            }
            // Lets a later reportClientNameChange carrying this same name be skipped, because this
            // handshake has already used it.
            fLastUsedAgentName = fRequestedAgentName;	
            if (!fRequestedAgentName.equals(getActualAgentName())) {
				// Listeners are only told when the assigned name differs from the one asked for;
				// when they match, nothing changes.
				negotiatedNameChanged(fActualAgentName);
				getFeedbackChannel().warn(sModule,
										  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Reassigned_Agent_Name_Message",
                                                                                                            fRequestedAgentName, getActualAgentName()));
			}
			// Sent only after registration and name handling, so the server is told the client is
			// ready once the agent is known to it.
			fAgentBridge.handleClientReadyToSendData();
			// Named bridges from earlier connections get new bridge services on this connection,
			// each under its own per-name lock.
			reconnectNamedAgentBridges();
		} catch (Exception e) {
			getFeedbackChannel().debug(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Isengard_Protocol_Handshake_Exception_Message"));
			getFeedbackChannel().debug(e);
            if (fAsyncAgentControlChannel != null) {
                fAsyncAgentControlChannel.close();
            }
            if (fSyncAgentControlChannel != null) {
                fSyncAgentControlChannel.close();
            }
			throw new NoCollectorAvailableException();
		}
    }

    /**
     * Copies the controller's collection into a list and unboxes each Integer, keeping the
     * collection's iteration order; for example {1, 3} becomes int[]{1, 3}, and an empty
     * collection gives an empty array.
     */
    private int[] getSupportedTransactionTraceFilterTypes()
    {
        List typesList = new ArrayList(fTransactionTraceController.getSupportedTransactionTraceFilterTypes());
        int[] types = new int[typesList.size()];
        for (int i = 0; i < types.length; i++)
        {
            types[i] = ((Integer)typesList.get(i)).intValue();
        }


        return types;
    }

    /**
     * Package-level access to the fixed client identity built in the constructor.
     */
    ClientInfo getClientInfo() {
        return fClientInfo;
    }
	
	/**
	 * Calls each IServerConnectionNotification on the current thread while holding the monitor, so
	 * the list cannot change mid-pass. A failing listener is logged and the rest still run; after
	 * that the IServerConnectionObserver set is notified through the execution queue.
	 */
	private void notifyListenersConnectionUp()
	{
		synchronized (this) { //synchronizing to stop the listener list from changing
			// The array copy guards against a listener that adds or removes listeners on this same
			// thread, which the reentrant monitor would otherwise allow during iteration.
			IServerConnectionNotification[] listeners = (IServerConnectionNotification[])fConnectionNotification.toArray(new IServerConnectionNotification[0]);
			for (int i=0; i<listeners.length; i++) { 
				try {
					listeners[i].connectionUp();
				} catch (Exception exe) {
					getFeedbackChannel().warn(sModule,
											  "Error in connection observer " + listeners[i].getClass().getName()+ " while connectionUp: " + exe.toString());
					getFeedbackChannel().debug(sModule, "Exception: ", exe);
				}
			}
		}
		// Queued rather than run directly, so serverConnected may run after this method returns
		// and after other listeners have reacted.
		asyncNotifyObservers(new ObserverAction() {
				public void doAction(Object observer, Object unused) {
					((IServerConnectionObserver)observer).serverConnected();
				}
			});
	}

	/**
	 * Mirrors notifyListenersConnectionUp: synchronous listeners are called under the monitor on a
	 * copied array, then observers are queued for serverDisconnected.
	 */
	private void notifyListenersConnectionDown() {
		synchronized (this) { //synchronizing to stop the listener list from changing
			IServerConnectionNotification[] listeners = (IServerConnectionNotification[])fConnectionNotification.toArray(new IServerConnectionNotification[0]);
			for (int i=0; i<listeners.length; i++) {
				try {
					listeners[i].connectionDown();
				} catch (Exception exe) {
					getFeedbackChannel().warn(sModule,
											  "Error in connection observer " + listeners[i].getClass().getName()+
											  " while connectionDown: " + exe.toString());
					getFeedbackChannel().debug(sModule, "Exception: ", exe);
				}
			}
		}


		asyncNotifyObservers(new ObserverAction() {
				public void doAction(Object observer, Object unused) {
					((IServerConnectionObserver)observer).serverDisconnected();
				}
			});
	}

    /**
     * Looks the agent up through AgentShim only while the cache is empty;
     * AgentNotAvailableException is swallowed, so callers must handle a null return.
     */
    private IAgent getAgent() {
        try {
            if (fAgent == null) {
                fAgent = AgentShim.getAgent();
            }
        } catch (AgentNotAvailableException e) {
        }
        return fAgent;
    }

	/**
	 * Basic connect. It opens the connection, replays class loaders, installs a ConnectedServer,
	 * and asks the load balancer where this agent belongs. A non-null ReconnectInfo means go
	 * elsewhere: it is returned without a handshake and the connection is not torn down. A null
	 * result means the handshake finished and listeners were told. Any exception tears the
	 * connection down and is rethrown.
	 */
	ReconnectInfo connectInternal(ServerInstanceLocator serverLocator,boolean isLoadBalanced) throws IOException,
																									 IsengardException,
																									 NoCollectorAvailableException,
																									 Exception {
		getFeedbackChannel().trace(sModule, "connectInternal");
		// Set before connecting so the handshake can read the socket type from it.
		fServerLocator=serverLocator;
		fConnectionInProgress = new IsengardClientConnection(getTransportConfig(),
														   serverLocator, null,
														   getThreadFactory(),
														   getFeedbackChannel(),
														   this);
		// serverWentAway may set the field to null from another thread, so the error handler below
		// relies on this local copy.
		IsengardClientConnection localConnection = fConnectionInProgress;
												// local reference for the error handler
		try {
			localConnection.connect();
			// Done first so objects whose classes come from registered loaders can be handled on
			// this connection.
			registerClassLoaders(localConnection.getPostOffice());
			// Resets the timeslice type, so the first harvest after connecting reports type 0, the
			// next type 1, and every later one type 2.
			fTimesliceType= 0;
			// The new server and the watchdog snapshot are set together under the monitor, so
			// watchDog never pairs a new server with an old snapshot.
			synchronized(this) {
				fConnectedServer = new ConnectedServer(localConnection, getFailoverPolicy(),
													   fServerLocator);
				fWatchdogCommandCount = 0;
			}
		

			int metricCount = 0;
			
            IAgent agent = getAgent();
            if (agent != null) {
                // The agent's metric count is sent to the load balancer; if the agent is not
                // available, 0 is sent.
                metricCount = agent.IAgent_getMetricRecordingAdministrator().getMetricCount();
            }

			// get the load balancer bean to do the handshake negotiation
			
			ILoadBalancer loadBalancer = MessageServiceFactory.getServiceSafe(localConnection.getPostOffice(), ILoadBalancer.class);
			ReconnectInfo reconnectInfo = null;
                // Asks again for as long as the load balancer answers with WaitException, sleeping
                // for the wait time it gives; for example a wait of 5000 sleeps five seconds,
                // while a wait of zero or less retries at once. An interrupt during the sleep is
                // swallowed.
                while (true)

			{
				try
				{
					reconnectInfo = loadBalancer.getCollectorToReconnectTo(
                        fClientInfo.getHostName(),
                        fClientInfo.getProcessName(),
                        fRequestedAgentName, 
						metricCount, serverLocator.getSocketType());
				}
				catch(WaitException waitException)
				{
					getFeedbackChannel().info(sModule,
											  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Wait_Message",
												  String.valueOf(waitException.getWaitTime()), getConnectedServer().getServerLocator().toString()
													  ));
					
					if( waitException.getWaitTime() > 0)
					{
						try { Thread.sleep(waitException.getWaitTime());  } catch (InterruptedException e) {}
					}
					continue;
				}
				break;

			}
			
			// Non-null means the load balancer chose another collector, so handshake and
			// notification are left for that connection.
			if (reconnectInfo != null) {
				return reconnectInfo;
			}
			
			// Recording is restarted before registering, so that trace recording begins anew for
			// the new connection.
			fTransactionTraceController.restartRecording();
			
			// okToDisconnect takes isLoadBalanced and is sent to the server in the register call.
			doInitialHandshake(localConnection, false,isLoadBalanced);
			getFeedbackChannel().info(sModule,
									  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Connection_Successful_Message", getCurrentServer().toString(), fClientInfo.getHostName(), fClientInfo.getProcessName(), getActualAgentName()));
			// Listeners hear about the connection only after the handshake succeeds; a redirect or
			// a failure never reaches them.
			notifyListenersConnectionUp();
			return null;
		}
		catch(Exception e) {
			// Every failure, including a handshake NoCollectorAvailableException, closes this
			// attempt's connection before the exception goes on to the caller.
			localConnection.tearDownConnection();
			throw e;
		}
	}

	/**
	 * Advanced connect. Like connectInternal, but the connection carries the
	 * agentManager.credential property, the load balancer is asked for a reconnect list that
	 * includes the IP address and the hasFallbacks flag, and the answer is always returned after
	 * doInitialize, whatever it allows.
	 */
	AdvancedReconnectInfo connectInternalAdvanced(ServerInstanceLocator serverLocator, boolean hasFallbacks)
		throws IOException, IsengardException, com.dorratra.introscope.spec.server.beans.loadbalancing.NoCollectorAvailableException, Exception {
		
		getFeedbackChannel().trace(sModule, "connectInternalAdvanced");
		fServerLocator=serverLocator;
		// Uses getAgent() directly, so this path needs the agent to be available before the
		// connection is made.
		String credential = getAgent().IAgent_getIndexedProperties().getProperty("agentManager.credential");
		fConnectionInProgress = new IsengardClientConnection(getTransportConfig(),
		   serverLocator, credential,
		   getThreadFactory(),
		   getFeedbackChannel(),
		   this);
		IsengardClientConnection localConnection = fConnectionInProgress; // local reference for the error handler
		try {
			localConnection.connect();
			registerClassLoaders(localConnection.getPostOffice());
			fTimesliceType= 0;
			int metricCount = 0;
			synchronized(this) {
				fConnectedServer = new ConnectedServer(localConnection, getFailoverPolicy(),
					 fServerLocator);
				fWatchdogCommandCount = 0;
			}
			try{
				// The metric count defaults to 0 when the agent is unavailable, matching
				// connectInternal.
				metricCount = AgentShim.getAgent().IAgent_getMetricRecordingAdministrator().getMetricCount();
			}catch(AgentNotAvailableException agtEx){ }
			
			ILoadBalancer loadBalancer = MessageServiceFactory.getServiceSafe(localConnection.getPostOffice(), ILoadBalancer.class);

			AdvancedReconnectInfo reconnectInfo = null;

			// Same wait-and-retry loop as connectInternal: every WaitException sleeps for the time
			// it gives when that is positive, then asks again.
			while (true) {
				try {
					reconnectInfo =loadBalancer.getCollectorReconnectList(fClientInfo.getHostName(), fClientInfo.getIPAddress(),
																		  fClientInfo.getProcessName(), fRequestedAgentName,
																		  metricCount, serverLocator.getSocketType(), hasFallbacks);
				} catch(WaitException waitException) {
					getFeedbackChannel().info(sModule,
											  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Wait_Message",
										    String.valueOf(waitException.getWaitTime()),
										    getConnectedServer().getServerLocator().toString()
												  ));
					
					if( waitException.getWaitTime() > 0) {
						try {
							Thread.sleep(waitException.getWaitTime());
						} catch (InterruptedException e) {}
					}
					continue;
				}
				break;
			}
			
			// The server decides whether data may be sent; when it may not, the agent stays
			// connected but is not registered and harvest gathers nothing.
			boolean sendData = reconnectInfo.getAllowSend();
			doInitialize(localConnection, loadBalancer, sendData);
			return reconnectInfo;
		} catch(Exception e) {
			localConnection.tearDownConnection();
			throw e;
		}
	}
	
	/**
	 * Completes an advanced connect. Registration happens only when sending is allowed; the
	 * command counter and watchdog snapshot are reset either way, the send flag is set, listeners
	 * are told, and a load-balancer notification callback is registered under host|process|agent.
	 */
	private void doInitialize(IsengardClientConnection localConnection, ILoadBalancer loadBalancer, boolean sendData)
			throws ConnectionException, EndpointNotFoundException, NoCollectorAvailableException {
		fTransactionTraceController.restartRecording();
		if (sendData) {
			doInitialHandshake(localConnection, true,true);
		}
		// A fresh counter at 0 with the snapshot at -1 gives the watchdog one full interval before
		// it can act: the first check records 0, and a disconnect follows only if nothing has been
		// sent by the second check.
		fCommandCount = new AtomicInteger(0);
		fWatchdogCommandCount = -1;
		setStartSendingData(sendData);
		notifyListenersConnectionUp();
		// When no handshake ran, the actual name may still be null or may be left over from an
		// earlier connection; the requested name is used only while it is null.
		String agentName = (fActualAgentName == null) ?  fRequestedAgentName : fActualAgentName;
		String qualifiedAgentName = this.getQualifiedAgentName(fClientInfo.getHostName(), fClientInfo.getProcessName(), agentName);
		LoadBalancerNotificationCallback callback = null;
		callback = new LoadBalancerNotificationCallback(localConnection.getPostOffice(),
				                                        new LoadBalancerNotificationListener());
		// The listener this registers reacts to pushed server lists and may flag a reconnect or
		// change the send flag.
		loadBalancer.registerLoadBalancerNotification(callback, qualifiedAgentName);
		getFeedbackChannel().info(sModule,
				getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Advanced_Connection_Successful_Message",
						getCurrentServer().toString(), fClientInfo.getHostName(), fClientInfo.getProcessName(), agentName, String.valueOf(sendData)));
	}

	/**
	 * Joins the three parts with "|"; for example host "h1", process "p" and agent "a" give
	 * "h1|p|a". Null parts become the text "null" through StringBuilder.
	 */
	private String getQualifiedAgentName(String agentHost, String agentProcess, String agentName){
		final String SEPARATOR="|";
		StringBuilder qualifiedAgentName= new StringBuilder();
		qualifiedAgentName.append(agentHost);
		qualifiedAgentName.append(SEPARATOR);
		qualifiedAgentName.append(agentProcess);
		qualifiedAgentName.append(SEPARATOR);
		qualifiedAgentName.append(agentName);
		return qualifiedAgentName.toString();
	}

    /**
     * Synchronized like registerClassloader and unregisterClassloader, so the map cannot change
     * while it is replayed into the new hub.
     */
    private final synchronized void registerClassLoaders(com.dorratra.isengard.postoffice.PostOffice po) {
        PostOfficeHub poHub = po.getPostOfficeHub();

		java.util.Iterator iter = fClassLoaderMap.entrySet().iterator();
		while (iter.hasNext()) {
			java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
			poHub.registerClassLoader((java.lang.ClassLoader)entry.getValue(),
									  (String)entry.getKey());
		}
	}
	

	
	/**
	 * A disconnect of the server occurred. Note the state of 
	 * the system and tear down the connection in progress.
	 */
	void serverWentAway()  {
		// The check and teardown run under the monitor, so only one caller can tear down
		// fConnectionInProgress and clear it; when no connection is up, the call does nothing
		// beyond trace logging.
		getFeedbackChannel().trace(sModule, "serverWentAway");
		synchronized(this) {
			if (isConnected()) {
				// we can disconnect but not lose the connection, even while running
				getFeedbackChannel().warn(sModule,
										  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Connection_Lost_Message", fConnectionInProgress.getClientTransportString()));
				
				fConnectionInProgress.tearDownConnection();
				fConnectionInProgress = null;
			}
			//else  ignore notification if we are not communicating.
		}

		getFeedbackChannel().trace(sModule, "serverWentAway after tearing down connection");
	}
   

	void setStartSendingData(boolean sendData) {
		// Volatile, so harvest and the reporting paths on other threads see the change at once.
		fShouldSendData = sendData;
	}
	
	public boolean shouldSendData() {
		return fShouldSendData;
	}

	/**
	 * Handles one queued command and counts the attempt whether it returns true or false; an
	 * exception escapes before the count, so a failing send does not keep the watchdog satisfied.
	 */
	boolean sendNextItem() throws Exception {
		if (getFeedbackChannel().isTraceEnabled(sModule)) {
			getFeedbackChannel().trace(sModule, "sendNextItem");
		}
		boolean isSuccessful = fReportingQueue.handleNextAgentCommand();
		fCommandCount.incrementAndGet();
		return isSuccessful;
	}

    /**
     * Called when the server pushes a new name after registration: the field is set first, because
     * negotiatedNameChanged reads it rather than its argument.
     */
    void handleReceiveActualAgentName(String agentName) {
        fActualAgentName = agentName;
		negotiatedNameChanged(agentName);
        getFeedbackChannel().info(sModule,getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Actual_Agent_Name_Change_Message", getActualAgentName()));
    }

    /**
     * Chooses the stop or start action once, then queues it so every observer gets it on the
     * execution queue; the final metric is captured by the anonymous action.
     */
    void tellObserversAboutMetricShutoff(final AgentMetric metric,
										 boolean isShutoff) {
		getFeedbackChannel().trace(sModule,"tellObserversAboutMetricShutoff : metric = "+metric.toString()+" ; isShutoff = "+isShutoff);

		ObserverAction action=null;

		if (isShutoff) {
			action = new ObserverAction() {
					public void doAction(Object observer, Object unused) {
						IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer;
						typedObserver.agentControlStopReportingMetric(metric);
					}
				};
		} else {
			action = new ObserverAction() {
					public void doAction(Object observer, Object unused) {
						IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer;
						typedObserver.agentControlStartReportingMetric(metric);
					}
				};
		}
		
		asyncNotifyObservers(action);
	}

    /**
     * Same pattern as the metric shutoff: the add or remove action is chosen by the flag and
     * queued for every observer.
     */
    void tellObserversToUpdateTTFilter(final ITransactionTraceFilter filter, boolean add)
    {
        ObserverAction action = null;
        if (add)
        {
			getFeedbackChannel().trace(sModule, "tellObserversToAddTransactionTraceFilter");
            action = new ObserverAction() {
                    public void doAction(Object observer, Object unused) {
                        IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer;
                        typedObserver.agentControlAddTTFilter(filter);
                    }
                };
        }
        else
        {
			getFeedbackChannel().trace(sModule, "tellObserversToRemoveTransactionTraceFilter");
            action = new ObserverAction() {
                    public void doAction(Object observer, Object unused) {
                        IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer;
                        typedObserver.agentControlRemoveTTFilter(filter);
                    }
                };
        }
        asyncNotifyObservers(action);
    }

	/**
	 * Queues agentControlSetReportingState with the given flag for every observer.
	 */
	void tellObserversAboutEnablingChange(final boolean isEnabled) {
		getFeedbackChannel().trace(sModule,"tellObserversAboutEnablingChange : isEnabled = "+isEnabled);
		asyncNotifyObservers(new ObserverAction() {
				public void doAction(Object observer, Object unused) {
					IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer;
					typedObserver.agentControlSetReportingState(isEnabled);
				}
			});
	}
	
	/**
	 * Queues serverConnectionCycleFailed with the cycle count for every observer.
	 */
	void tellObserversAboutFailedConnectionCycle(final int cycleCount) {
		getFeedbackChannel().trace(sModule,"tellObserversAboutFailedConnectionCycle");
		asyncNotifyObservers(new ObserverAction() {
				public void doAction(Object observer, Object unused) {
					IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer;
					typedObserver.serverConnectionCycleFailed(cycleCount);
				}
			});
	}


	IServerFailoverPolicy getFailoverPolicy() {
		return fFailoverPolicy;
	}
	
	IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedbackChannel;
	}

	IStringLocalizer getStringLocalizer() {
		return fLocalizer;
	}

	ServerInstanceLocator getCurrentServer() {
		return fServerLocator;
	}

    public TransportConfiguration getTransportConfig() {
        return fTransportConfig;
    }

	private IThreadFactory getThreadFactory() {
		return fThreadFactory;
	}

	/**
	 * Wraps the action in AsyncObserverCallback and returns at once; observers run later, on the
	 * execution queue's thread.
	 */
	void asyncNotifyObservers(ObserverAction action) {
		getExecutionQueue().IExecutionQueue_addExecutableItem(new AsyncObserverCallback(this, action)); 
	}
	
	/**
	 * Runs the action for every observer on the caller's thread before returning; the second
	 * argument passed is always null.
	 */
	void syncNotifyObservers(ObserverAction action) {
		fClientObservers.forEachObserverDo(action, null);
	} 

	public String getActualAgentName() {
		return fActualAgentName;
	}


	/**
	 * A listener added after a name was negotiated is caught up through the execution queue with
	 * the current actual name.
	 */
	public synchronized void addNegotiatedNameChangeListener(com.dorratra.util.INameChangeListener listener) {
		fNameChangeListeners.add(listener);
		if (fActualAgentName != null) {
			fExecutionQueue.IExecutionQueue_addExecutableItem(new NotifyNameChange(listener, fActualAgentName));
		}
	}
	

	public synchronized void removeNegotiatedNameChangeListener(com.dorratra.util.INameChangeListener listener) {
		fNameChangeListeners.remove(listener);
	}

	/**
	 * Queues one notification per listener. Each carries the current fActualAgentName rather than
	 * the name argument, which is why the callers here assign that field before calling.
	 */
	public synchronized void negotiatedNameChanged(String name) {
		Iterator i = fNameChangeListeners.iterator();
		while (i.hasNext()) {
			fExecutionQueue.IExecutionQueue_addExecutableItem(new NotifyNameChange((com.dorratra.util.INameChangeListener)i.next(), getActualAgentName()));
		}
	}
	

    /**
     * Once any named bridge has been added, transactions go through the splitting path; before
     * that, the whole batch goes in a single command to the main bridge.
     */
    public void reportTransactions(final TransactionComponentData[] transactions)
    {
		getFeedbackChannel().trace(sModule, "reportTransactions");

        if (isAgentBridgeInitialized.get()) {
            reportTransactionsForNamedAgentBridges(transactions);
        } else {
            addToReportingQueue(new TransactionAgentCommand(fAgentBridge, transactions));
        }
    }

    /**
     * Finds each transaction's bridge by walking down from the root while each node has exactly
     * one child, stopping at the first resource with the routing prefix or at a branch or leaf.
     * Marked trees are stripped and grouped by bridge name, and the rest go to the main bridge.
     * Groups whose name has no entry, or whose entry has no bridge yet, are not queued, and no
     * connection attempt is made here.
     */
    private void reportTransactionsForNamedAgentBridges(final TransactionComponentData[] transactions)
    {
        List regularTransactionList = new ArrayList();
        Map txListMap = new HashMap();
        for (int i = 0; i < transactions.length; i++) {
            TransactionComponentData root = transactions[i];
            TransactionComponentData cur = root;
            // name of the bridge the transaction is routed to
            String name = null;
            String component = cur.getResource();
            // For example root "Servlets|Shop", with one child "!BRIDGE!shop|Backend", stops at
            // the child; if the root had two children, the walk would stop at the root and the
            // transaction would stay on the main bridge.
            while (!component.startsWith(kBridgeRoutingPrefix)) {
                if (cur.getSubNodeCount() == 1) {
                    cur = cur.getSubNodes()[0];
                    component = cur.getResource();
                } else {
                    break;
                }
            }
            if (component.startsWith(kBridgeRoutingPrefix)) {
                // The prefix holds no "|", so the index is either -1 or beyond the prefix;
                // "!BRIDGE!shop|Backend" yields "shop", and "!BRIDGE!shop" yields "shop" too.
                int index = component.indexOf("|");
                if (index > 0) {
                    name = component.substring(kBridgeRoutingPrefix.length(), index);
                } else {
                    name = component.substring(kBridgeRoutingPrefix.length());
                }
                List l = (List)txListMap.get(name);
                if (l == null) {
                    l = new ArrayList();
                    txListMap.put(name, l);
                }
                // The whole tree is stripped in place, from the root down, so the named bridge
                // receives resources without the routing marker.
                cleanBridgeRoutingPrefix(root);
                l.add(root);
            }
            if (name == null) {
                regularTransactionList.add(root);
            }
        }

        Iterator it = txListMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            String name = (String)e.getKey();
            List txs = (List)e.getValue();
            NamedAgentBridgeInfo entry = fNamedAgentBridges.get(name);
            if (entry != null) {
                IAgentBridgeService bridge = entry.getAgentBridge();
                if (bridge != null && txs != null && !txs.isEmpty()) {
                    TransactionComponentData array[] = (TransactionComponentData[])txs.toArray(new TransactionComponentData[0]);
                    addToReportingQueue(new TransactionAgentCommand(bridge, array));
                }
            }
        }
        if (!regularTransactionList.isEmpty()) {
            TransactionComponentData array[] = (TransactionComponentData[])regularTransactionList.toArray(new TransactionComponentData[0]);
            addToReportingQueue(new TransactionAgentCommand(fAgentBridge, array));
        }
    }

    /**
     * Removes the marker and bridge name up to the first "|"; for example
     * "!BRIDGE!shop|Backend|Call" becomes "Backend|Call". A marked string with no "|" loses only
     * the prefix, so "!BRIDGE!shop" becomes "shop", and unmarked strings come back unchanged.
     */
    public static String cleanBridgeRoutingPrefix(String path)
    {
        String cleanedPath = path;
        if (path.startsWith(kBridgeRoutingPrefix)) {
            int index = path.indexOf("|");
            if (index > 0 && index < path.length()) {
                cleanedPath = path.substring(index + 1);
            } else {
                cleanedPath = path.substring(kBridgeRoutingPrefix.length());
            }
        }
        return cleanedPath;
    }

    /**
     * Recursively strips the resource and the "Error Message", "Resource Name" and "Exception"
     * parameters of every node, changing the tree in place.
     */
    static void cleanBridgeRoutingPrefix(TransactionComponentData root)
    {
        String component = root.getResource();
        root.setResource(cleanBridgeRoutingPrefix(component));
        String param = root.getParameterValue("Error Message");
        if (param != null) {
            root.setParameterValue("Error Message", cleanBridgeRoutingPrefix(param));
        }
        param = root.getParameterValue("Resource Name");
        if (param != null) {
            root.setParameterValue("Resource Name", cleanBridgeRoutingPrefix(param));
        }
        param = root.getParameterValue("Exception");
        if (param != null) {
            root.setParameterValue("Exception", cleanBridgeRoutingPrefix(param));
        }
        for (int i=0; i< root.getSubNodeCount(); i++) {
            cleanBridgeRoutingPrefix((TransactionComponentData)root.getSubNode(i));
        }
    }

	/**
	 * Runs the command at once on the caller's thread, without the reporting queue; any exception
	 * goes straight to the caller.
	 */
	public void reportTransactionsINTERNAL(final TransactionComponentData[] transactions) throws Exception {
		(new TransactionAgentCommand(fAgentBridge, transactions)).handleAgentCommand();
	}

	/**
	 * Adds called-metric bindings from blame data, merges repeated special-case values per metric,
	 * then reports. Type 0 timeslices are prepared but never queued, type 1 is queued as the
	 * initial timeslice, and type 2 as a normal one. newMetrics is not read in this method.
	 */
	public void reportTimeslice(final AgentMetric[] newMetrics,
								final AgentMetricData[] timeslicedBindings,
								final AgentMetric[] deadMetrics,
								int timesliceType) {

        List<AgentMetric> deadMetricsList = new ArrayList<AgentMetric>();

        getFeedbackChannel().trace(sModule, "reportTimeslice, timeslice type ="+timesliceType);
                
		// Built before merging, so the called bindings are appended after the merged timesliced
		// bindings.
		AgentMetricData[] calledMetricBindings = fMetricConverter.generateBlamedMetricBindingsNonSync(getFeedbackChannel(),
                                                                                                      timeslicedBindings);

        // Copied to a list so dead metrics computed by the calculator service can be added to it.
        if ((deadMetrics != null) && (deadMetrics.length > 0))
            deadMetricsList.addAll(Arrays.asList(deadMetrics));
        
        AgentMetricData[] allbindings = null;
        try {
            // getAllBindings may set entries of timeslicedBindings to null while merging, so the
            // caller's array is changed as well.
            allbindings = getAllBindings(timeslicedBindings, calledMetricBindings);
        } catch (Exception e) {
            fFeedbackChannel.error("An error occurred while filtering metrics");
            // no exception is expected to occur here, however if it
            // does occur the report data is not affected
            // logging the bug will at least bring it to attntn
            fFeedbackChannel.verbose(e);
            // include all original bindings including previously-aggregated A-Z values and path_count
            allbindings = (AgentMetricData[]) com.dorratra.util.ArrayUtilities.append(timeslicedBindings, calledMetricBindings, AgentMetricData.class);
        }
        // sliced metrics timeslices are not reported
        if (timesliceType != 0) {
            // With named bridges, the split path performs the calculator step per bridge and does
            // not run the stale-metric removal done below.
            if (isAgentBridgeInitialized.get()) {
                reportTimeslicesForNamedAgentBridges(allbindings, deadMetrics, timesliceType);
            } else {
                // The calculator service may rewrite the bindings and add dead metrics of its own,
                // which join the reported ones.
                IAgentMetricCalculatorService calcService = fAgent.IAgent_getAgentCalculatorService();
                if (calcService != null) {
                    allbindings = calcService.processTimeslice(allbindings);
                    AgentMetric[] deadCalculatedMetrics = calcService.computeDeadMetrics();
                    if ((deadCalculatedMetrics != null) && (deadCalculatedMetrics.length > 0))
                        deadMetricsList.addAll(Arrays.asList(deadCalculatedMetrics));
                }
                // The stale-metric service is static and set from outside; a failure is logged as
                // a warning and the timeslice is still queued.
                if (fStaleMetricsService != null) {
                    try{
                        fStaleMetricsService.removeStaleMetrics(allbindings);
                    }catch(Exception exp){
                        fFeedbackChannel.warn("Failed to remove stale metrics: "+exp.toString());
                    }
                }

        		// The last argument is true only for type 1, the initial long timeslice that
        		// harvest produces right after a connect.
        		addToReportingQueue(new TimesliceAgentCommand(fAgentBridge,
                        allbindings,
                                                              deadMetricsList.toArray(new AgentMetric[0]),
                                                              (timesliceType == 1)));
            }
        }
    }

    /**
     * Merges repeated special-case values for the same metric. The first binding keeps its slot,
     * later ones are set to null and counted, each slot is then replaced by the merged value, and
     * the array is compacted with the called bindings appended. For example, [A1, B, A2, A3],
     * where the A values are special, plus called [C1, C2] gives [A merged, B, C1, C2], length 4 -
     * 2 + 2 = 4.
     */
    private AgentMetricData[] getAllBindings(AgentMetricData[] timeslicedBindings, AgentMetricData[] calledBindings) {

        // Remove at least one entry per metric for configurable metrics
        // IntegerTimeslicedValue means at least two entries must be aggregated into one on the per-metric basis

        Map metricToTimeslices = null;
        AgentMetricData[] result= null;
        int nAggregatedAway= 0;
        
        // Nulls in the input would fail here; every binding must be present before merging.
        for (int i=0; i < timeslicedBindings.length; i++) {
            ATimeslicedValue val= timeslicedBindings[i].getTimeslicedValue();
            
            if (isSpecialCaseTimeslice(val)) {
                if (metricToTimeslices == null) {
                    metricToTimeslices = new HashMap(2);
                }
                AgentMetric metric = timeslicedBindings[i].getAgentMetric();
                CachedTimesliceInfo info = (CachedTimesliceInfo)metricToTimeslices.get(metric);
                // The first binding seen for a metric fixes the slot its merged value will take
                // and the value class used for the type check.
                if (info == null) {
                    info= new CachedTimesliceInfo(i, timeslicedBindings[i], val.getClass());
                    metricToTimeslices.put(metric, info);
                }
                else {
                    ++nAggregatedAway;
                    timeslicedBindings[i] = null; // Remove this one, it's been aggregated into another
                }
                // Every value, the first included, is collected for that metric.
                info.timeslices.add(val);
            }
        }
        
        // With no repeats, even special values that appear only once pass through unchanged, and
        // the two arrays are simply joined.
        if (nAggregatedAway == 0) {
            // no aggregation needed
            result = (AgentMetricData[]) com.dorratra.util.ArrayUtilities.append(timeslicedBindings, calledBindings, AgentMetricData.class);
        } else {
            // use the new aggregated value in place of one of the constituents
            Iterator it = metricToTimeslices.values().iterator();
            while (it.hasNext()) {
                CachedTimesliceInfo info = (CachedTimesliceInfo)it.next();
                ATimeslicedValue newVal= info.aggregate();
                // The merged binding keeps the agent metric and frequency of that metric's first
                // binding.
                AgentMetricData newData = new AgentMetricData(info.metric.getAgentMetric(), info.metric.getFrequency(), newVal);
                timeslicedBindings[info.position] = newData;
            }
            
            // Each removed duplicate shortens the result by one entry.
            int timesliceLength= timeslicedBindings.length - nAggregatedAway;
            int newSize= timesliceLength + calledBindings.length;
            result = new AgentMetricData[newSize];
            int destIndex= 0;
            for (int i=0; i < timeslicedBindings.length; i++) {
                if (timeslicedBindings[i] != null) {
                    result[destIndex++] = timeslicedBindings[i]; // a non-removed entry
                }
            }
            System.arraycopy(calledBindings, 0, result, destIndex, calledBindings.length);
        }
            
        return result;
    }

    /**
     * Only values reporting type code 385 are grouped and merged; every other type passes through
     * getAllBindings untouched.
     */
    private boolean isSpecialCaseTimeslice(ATimeslicedValue val) {
        return (val.getType() == 385);
    }

    /**
     * Collects every value seen for one metric, together with the slot and binding of its first
     * occurrence.
     */
    private static class CachedTimesliceInfo {
        List timeslices= new ArrayList(2);
        int position;
        AgentMetricData metric;
        Class specificType;

        CachedTimesliceInfo(int position, AgentMetricData metric, Class specificType) {
            this.position= position;
            this.metric= metric;
            this.specificType= specificType;
        }

        /**
         * The value class of the first occurrence must be IntegerTimeslicedValue, as the assertion
         * checks, before the integer merge is run.
         */
        ATimeslicedValue aggregate() {
            // Only IntegerTimeslicedValue is tested, since these things are values only key in
            // the case of subtly ill-formed metrics (a count metric is folded to a rate, for example)
            Assertion.wilyAssert(specificType.equals(IntegerTimeslicedValue.class), "Illegal type: can't aggregate");

            return aggregateIntVals();
        }

        /**
         * Combines the collected values: both timestamps take the largest value seen, counts and
         * values are summed, data counts as absent only if it is absent in every value, and min
         * and max take the extremes. For example (count 3, value 5, min 1, max 4) and (count 2,
         * value 7, min 2, max 6) give count 5, value 12, min 1, max 6.
         */
        IntegerTimeslicedValue aggregateIntVals() {
            long startTime= 0;
            long endTime= 0;
            long dataPointCount= 0;
            boolean dataIsAbsent= true;
            int val= 0;
            int min= Integer.MAX_VALUE;
            int max= Integer.MIN_VALUE;
            // The type of the result comes from the last integer value seen, and entries that are
            // not IntegerTimeslicedValue are skipped.
            IntegerTimeslicedValue example= null;

            Iterator it= timeslices.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj instanceof IntegerTimeslicedValue) {
                    IntegerTimeslicedValue iVal= (IntegerTimeslicedValue)obj;
                    example= iVal;
                    if (iVal.getStartTimestampInMillis() > startTime) {
                        startTime= iVal.getStartTimestampInMillis();
                    }
                    if (iVal.getStopTimestampInMillis() > endTime) {
                        endTime= iVal.getStopTimestampInMillis();
                    }
                    dataPointCount += iVal.getDataPointCount();
                    dataIsAbsent &= iVal.dataIsAbsent();
                    val += iVal.getValue();
                    min= Math.min(min, iVal.getMinimum());
                    max= Math.max(max, iVal.getMaximum());
                }
            }

            // The merged value gets an empty blame snapshot, since no single snapshot describes
            // the combined data.
            return new IntegerTimeslicedValue(example.getType(), startTime, endTime, BlameStackSnapshot.kEmptyBlameStackSnapshot, 
                                              dataPointCount, dataIsAbsent, val, min, max);
        }
    }
    
    /**
     * Uses 50000 unless the metric pool is a ConcurrentAgentMetricPool with a positive clamp, in
     * which case that clamp is used.
     */
    private static int getMetricClampSize() {
        AgentMetric.IAgentMetricPool pool = AgentMetric.getAgentMetricPool();
        int clamp = 50000;
        if(pool instanceof com.dorratra.introscope.agent.ConcurrentAgentMetricPool) {
            int value = (((com.dorratra.introscope.agent.ConcurrentAgentMetricPool) pool).getMetricClamp());
            if(value > 0){
                clamp = value;
            }
        }
        return clamp;
    }
    
    /**
     * Returns the cached metric for the stripped name, creating and caching it on a miss. A miss
     * on a cache that has grown past the clamp first empties the cache and reloads the clamp, so
     * with a clamp of 10000 and 10001 entries, the next miss leaves one entry.
     */
    private static AgentMetric getAgentBridgeMetric(String name, int metricType) throws BadlyFormedNameException {
        AgentMetric m = AgentMetric.kNullAgentMetric;
        if(sNamedAgentBridgeMetricCache!=null){
            m = (AgentMetric)sNamedAgentBridgeMetricCache.get(name);
            if(m==null){
                if(sNamedAgentBridgeMetricCache.size()>sMetricClampSize){
                    sNamedAgentBridgeMetricCache.clear();
                    sMetricClampSize = getMetricClampSize();
                }
                m = new AgentMetric(name, metricType);
                sNamedAgentBridgeMetricCache.put(name, m);
            }
            return m;
        }else{
           m = new AgentMetric(name, metricType); 
        }
        return m;
    }

    /**
     * Splits bindings into those marked for a named bridge, grouped by name, and the rest, which
     * are appended to the caller's list. A marked metric is rebuilt from its attribute URL minus
     * the first segment and the one character after it: for a first segment of "!BRIDGE!shop" (12
     * characters) the name starts at index 13.
     */
    static Map separateMetricBindingArrays(AgentMetricData[] bindings, List regularBindings) throws BadlyFormedNameException {
        Map bindingsMap = new HashMap();
		for (int i = 0; i < bindings.length; i++) {
			AgentMetricData b = bindings[i];
			// A binding without prefix segments cannot carry the marker, so it goes straight to
			// the regular list.
			if (b.getAgentMetricPrefix().getSegmentCount() > 0) {
				String firstSegment = b.getAgentMetricPrefix().getSegment(0);
				if (firstSegment.startsWith(kBridgeRoutingPrefix)) {
                    String name = firstSegment.substring(kBridgeRoutingPrefix.length());
                    List l = (List)bindingsMap.get(name);
                    if (l == null) {
                        l = new ArrayList(100);
                        bindingsMap.put(name, l);
                    }
                    AgentMetric nm = getAgentBridgeMetric(b.getAgentMetric().getAttributeURL().substring(firstSegment.length() + 1), 
                                                          b.getAttributeType());
                    // The rebuilt binding keeps the original frequency and data value, so only its
                    // name changes.
                    AgentMetricData nb = new AgentMetricData(nm, b.getFrequency(), b.getDataValue());
                    l.add(nb);
				} else {
					regularBindings.add(b);
				}
			} else {
                regularBindings.add(b);
            }
		}
        return bindingsMap;
	}

	/**
	 * Same split for bare metrics, used for dead metrics: marked ones are renamed through the
	 * shared cache and grouped by bridge name, and unmarked ones go to the caller's list.
	 */
	static Map separateMetricArrays(AgentMetric[] metrics, List regularMetrics) throws BadlyFormedNameException {
        Map metricsMap = new HashMap();
		for (int i = 0; i < metrics.length; i++) {
			AgentMetric m = metrics[i];
			if (m.getAgentMetricPrefix().getSegmentCount() > 0) {
				String firstSegment = m.getAgentMetricPrefix().getSegment(0);
				if (firstSegment.startsWith(kBridgeRoutingPrefix)) {
                    String name = firstSegment.substring(kBridgeRoutingPrefix.length());
                    List l = (List)metricsMap.get(name);
                    if (l == null) {
                        l = new ArrayList();
                        metricsMap.put(name, l);
                    }
                    AgentMetric nm = getAgentBridgeMetric(m.getAttributeURL().substring(firstSegment.length() + 1), 
                                                          m.getAttributeType());
                    l.add(nm);
				} else {
					regularMetrics.add(m);
				}
			} else {
                regularMetrics.add(m);
            }
		}
        return metricsMap;
	}
    
    /**
     * Sends regular bindings to the main bridge and each group to its named bridge, running the
     * calculator service on every batch. A bridge that is not yet connected is connected on the
     * spot if data may be sent. A BadlyFormedNameException stops the whole method and is logged at
     * debug level, and commands queued before it stay queued.
     */
    private void reportTimeslicesForNamedAgentBridges(AgentMetricData[] allbindings,
                                                      AgentMetric[] deadMetrics,
                                                      int timesliceType)
    {
        try {
            ArrayList regularArray = new ArrayList(100);
            AgentMetric emptyArray[] = new AgentMetric[0];
            Map bindingsMap = separateMetricBindingArrays(allbindings, regularArray);
            // Stays null when there are no dead metrics; the lookup below then uses an empty list
            // instead.
            Map deadMetricsMap = null;
            ArrayList regularDeadMetricArray = new ArrayList();
            if (deadMetrics != null && deadMetrics.length > 0) {
                deadMetricsMap = separateMetricArrays(deadMetrics, regularDeadMetricArray);
            }

            // Regular dead metrics travel with the regular bindings, so they are queued only when
            // at least one regular binding exists.
            if (!regularArray.isEmpty()) {
                AgentMetricData array[] = (AgentMetricData[])regularArray.toArray(new AgentMetricData[0]);      
                IAgentMetricCalculatorService calcService = fAgent.IAgent_getAgentCalculatorService();
                if (calcService != null) {
                    array = calcService.processTimeslice(array);
                    AgentMetric[] deadCalculatedMetrics = calcService.computeDeadMetrics();
                    if ((deadCalculatedMetrics != null) && (deadCalculatedMetrics.length > 0)) {
                        regularDeadMetricArray.addAll(Arrays.asList(deadCalculatedMetrics));
                    }
                }

                AgentMetric dead[] = regularDeadMetricArray != null ? (AgentMetric[])regularDeadMetricArray.toArray(emptyArray) : emptyArray;
                addToReportingQueue(new TimesliceAgentCommand(fAgentBridge,
                                                              array,
                                                              dead,
                                                              (timesliceType == 1)));
            }
            Iterator it = bindingsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry bridgeEntry = (Map.Entry)it.next();
                String name = (String)bridgeEntry.getKey();
                List bindings = (List)bridgeEntry.getValue();
                NamedAgentBridgeInfo entry = fNamedAgentBridges.get(name);
                if (entry != null) {
                    IAgentBridgeService bridge = entry.getAgentBridge();
                    // Lazy connect for a bridge added while disconnected, or whose earlier connect
                    // failed, but only while the server allows data.
                    if (bridge == null && shouldSendData()) {
                            Lock lock = lockByKey.lock(name);
                            try {
                                // Checked again under the per-name lock, because another reporter
                                // may have connected the bridge while this one waited.
                                if (entry.getAgentBridge() == null) {
                                    connectNamedAgentBridge(entry);
                                }
                            } finally {
                                lockByKey.unlock(name,lock);
                            }
                        bridge = entry.getAgentBridge();
                    }
                    if (bridge != null && bindings != null && !bindings.isEmpty()) {
                        AgentMetricData array[] = (AgentMetricData[])bindings.toArray(new AgentMetricData[0]);
                        // Dead metrics for this bridge, or an empty list when none were given or
                        // none belong to it.
                        List deadList = deadMetricsMap != null ? (List)deadMetricsMap.get(name): new ArrayList();
                        if (deadList == null) {
                            deadList = new ArrayList();
                        }

                        IAgentMetricCalculatorService calcService = fAgent.IAgent_getAgentCalculatorService();
                        if (calcService != null) {
                            array = calcService.processTimeslice(array);
                            AgentMetric[] deadCalculatedMetrics = calcService.computeDeadMetrics();
                            if ((deadCalculatedMetrics != null) && (deadCalculatedMetrics.length > 0)) {
                                deadList.addAll(Arrays.asList(deadCalculatedMetrics));
                            }
                        }
                    
                        AgentMetric dead[] = deadList != null ? (AgentMetric[])deadList.toArray(emptyArray) : emptyArray;
                        addToReportingQueue(new TimesliceAgentCommand(bridge,
                                                                      array,
                                                                      dead,
                                                                      (timesliceType == 1)));
                    }
                }
            } 
        } catch (BadlyFormedNameException e) {
            getFeedbackChannel().debug(sModule, "Failed to build metric name: " + e.getMessage());
            getFeedbackChannel().debug( e);
        }
    }

    /**
     * Runs a timeslice command at once on the caller's thread, bypassing splitting, merging and
     * the queue; exceptions reach the caller.
     */
    public void reportTimesliceINTERNAL(final AgentMetric[] newMetrics,
										final AgentMetricData[] timeslicedBindings,
										final AgentMetric[] deadMetrics,
										boolean initialTimeslice) throws Exception {

		(new TimesliceAgentCommand(fAgentBridge,
								   timeslicedBindings,
								   deadMetrics,
								   initialTimeslice)).handleAgentCommand();
	}

    /**
     * The new name is stored at once, so the next connection attempt requests it. If the last
     * handshake already used this name, nothing is queued and true is returned; otherwise a rename
     * command carrying the new and current actual names is queued. For example, after a handshake
     * sent "A", renaming to "A" is skipped and renaming to "B" is queued.
     */
    public boolean reportClientNameChange(String newName) { 
		getFeedbackChannel().trace(sModule, "reportClientNameChange");
        fRequestedAgentName = newName;

        //check to see if reportClientNameChange() is called before or after negotiatedNameChanged
        //if it's called after negotioatedNameChanged we need to remember that and ignore it here
        if( fLastUsedAgentName != null && fLastUsedAgentName.equals(fRequestedAgentName)){
            getFeedbackChannel().info(sModule, "Requested new agent name is already used by connection thread while connecting to EM. Ignoring the client name change request");
            return true;
        }else{
            return addToReportingQueue(new RenameAgentCommand(fAgentBridge, fRequestedAgentName, getActualAgentName(),
                                                              fClientInfo, getFeedbackChannel(), getStringLocalizer()));
        }
    }

    /**
     * Informs the server of the new dynamic instrumentation status. IT IS REQUIRED THAT
     * THE LOCAL AGENT ALSO BE INFORMED OF THIS CHANGE BEFORE ANY OPERATIONS ARE ATTEMPTED
     * WITH THE SERVER.
     * @param newStatus The new dynamic instrumentation status
     * @param callback Notified once the status has been sent
     */
    public void reportDynamicInstrumentationStatusChanged(final int newStatus, final IReportQueueCallback callback)
    {
		// The bridge is read when the command runs, and the callback is notified only after the
		// bridge call returns normally; a failure skips it.
		getFeedbackChannel().trace(sModule, "reportDynamicInstrumentationStatusChange");
        IAgentCommand command = new IAgentCommand()
            {
                public void handleAgentCommand() throws Exception
                {
                    fAgentBridge.handleClientDynamicStatusChanged(newStatus);
                    callback.noticeSuccess();
                }
            };
            
        addToReportingQueue(command);
    }

    /**
	 * Additional commands, which are not handled by the IAgentBridge interface, need to go through this queue
	 */
	public boolean addToCommandQueue(final IAgentBridgeCommand command) {

		// The wrapper captures the current main bridge and connected server at queuing time; a
		// null command is logged and refused with false.
		if (command != null) {
            AgentCommandBridgeWrapper wrapper = new AgentCommandBridgeWrapper(command, fAgentBridge, fConnectedServer );
            return fCommandQueue.add (wrapper);
        }
		else {
			getFeedbackChannel().debug(sModule, "Attempt to queue null command ignored.");
			return false;
		}
	}

    /**
     * Same as the bridge overload, except the wrapper captures the app-map service looked up at
     * the last handshake.
     */
    public boolean addToCommandQueue(final IAppMapAgentServiceCommand command) {

        if (command != null) {
            AgentCommandAppMapServiceWrapper wrapper = new AgentCommandAppMapServiceWrapper(command, fAppMapAgentService, fConnectedServer);
            return fCommandQueue.add(wrapper);
        }
        else {
            getFeedbackChannel().debug(sModule, "Attempt to queue null command ignored.");
            return false;
        }
    }

    private IExecutionQueue getExecutionQueue() {
		return fExecutionQueue;
	}
	
	
	/**
	 * Queued notification carrying a name captured when it was created; it always asks to run, and
	 * an aborted run does nothing.
	 */
	private static class NotifyNameChange implements IExecutableItem {

		private final INameChangeListener fListener;
		private final String fName;

		public NotifyNameChange(com.dorratra.util.INameChangeListener listener, String name) {
			fListener = listener;
			fName = name;
		}


		public boolean IExecutableItem_shouldStillExecute() {
			return true;
		}


		public void IExecutableItem_executionAborted() {}


		public void IExecutableItem_execute() {
			fListener.INameChangeListener_nameChanged(fName);
		}
		
	}

    // completion codes: 0 = success, 1 = not applicable, 2 = failure
    private static class AgentCommandBridgeWrapper implements IConsolidatedAgentCommand
    {
        /**
         * Completion codes follow the comment above the class: 0 on success, 1 when skipped or
         * when the post office has closed, and 2 on other failures.
         */
        private final IAgentBridgeCommand fAgentBridgeCommand;
        private final IAgentBridgeService fService;
        private final ConnectedServer fServer;

        public AgentCommandBridgeWrapper(IAgentBridgeCommand agentBridgeCommand, IAgentBridgeService service, ConnectedServer server)
        {
            Assertion.wilyAssert(agentBridgeCommand != null, "Command is null");
            fAgentBridgeCommand = agentBridgeCommand;
            fService = service;
            fServer = server;
        }

        /**
         * With no bridge service, the command is skipped and reported as not applicable. An
         * undeliverable message counts as not applicable only once the post office has closed;
         * while it is open the exception is rethrown with no completion code. Any other exception
         * reports failure and is rethrown.
         */
        public void handleAgentCommand() throws Exception
        {
			if (fService == null) // IGNORE THIS COMMAND
			{
				fAgentBridgeCommand.onAgentCommandCompletion(1);
				return;
			}
            try
            {
                fAgentBridgeCommand.handleAgentCommand(fService);
            }
            catch(MessageUndeliverableException mue)
            {
                if(!fServer.getPostOffice().isClosed())
                {
                    throw mue;
                }
				fAgentBridgeCommand.onAgentCommandCompletion(1);

                return;
            }
            catch(Exception e)
            {
                fAgentBridgeCommand.onAgentCommandCompletion(2);
                throw e;
            }
			fAgentBridgeCommand.onAgentCommandCompletion(0);

        }

        /**
         * Merges the other command's consolidable part into this one only when this command is
         * itself consolidable; otherwise the call does nothing.
         */
        public void add(IConsolidatedAgentCommand consolidatedAgentCommand)
        {
            if(fAgentBridgeCommand instanceof IConsolidableAgentCommand)
            {
                IConsolidableAgentCommand consolidableAgentCommand = (IConsolidableAgentCommand)fAgentBridgeCommand;
                consolidableAgentCommand.merge(consolidatedAgentCommand.getConsolidableAgentCommand());
            }
        }

        /**
         * Returns the wrapped command when it can be consolidated, and null otherwise.
         */
        public IConsolidableAgentCommand getConsolidableAgentCommand()
        {
            IConsolidableAgentCommand answer = null;
            if(fAgentBridgeCommand instanceof IConsolidableAgentCommand)
            {
                answer = (IConsolidableAgentCommand)fAgentBridgeCommand;
            }
            return answer;
        }
    }

    private static class AgentCommandAppMapServiceWrapper implements IConsolidatedAgentCommand
    {
        private final IAppMapAgentServiceCommand fAgentCommand;
        private final IAppMapAgentService fService;
        private final ConnectedServer fServer;

        public AgentCommandAppMapServiceWrapper(IAppMapAgentServiceCommand agentCommand, IAppMapAgentService service, ConnectedServer server)
        {
            Assertion.wilyAssert(agentCommand != null, "Command is null");
            fAgentCommand = agentCommand;
            fService = service;
            fServer = server;
        }

        /**
         * Same completion rules as AgentCommandBridgeWrapper.handleAgentCommand, but against the
         * app-map service captured at queuing time.
         */
        public void handleAgentCommand() throws Exception
        {
			if(fService == null) // IGNORE THIS COMMAND
            {
				fAgentCommand.onAgentCommandCompletion(1);
				return;
			}
            try
            {
                fAgentCommand.handleAgentCommand(fService);
            }
            catch(MessageUndeliverableException mue)
            {
                if(!fServer.getPostOffice().isClosed())
                {
                    throw mue;
                }
				fAgentCommand.onAgentCommandCompletion(1);

                return;
            }
            catch(Exception e)
            {
                fAgentCommand.onAgentCommandCompletion(2);
                throw e;
            }
			fAgentCommand.onAgentCommandCompletion(0);
        }

        /**
         * Merging works as in the bridge wrapper: only a consolidable wrapped command absorbs the
         * other's part.
         */
        public void add(IConsolidatedAgentCommand consolidatedAgentCommand)
        {
            if(fAgentCommand instanceof IConsolidableAgentCommand)
            {
                IConsolidableAgentCommand consolidableAgentCommand = (IConsolidableAgentCommand)fAgentCommand;
                consolidableAgentCommand.merge(consolidatedAgentCommand.getConsolidableAgentCommand());
            }
        }

        public IConsolidableAgentCommand getConsolidableAgentCommand()
        {
            IConsolidableAgentCommand answer = null;
            if(fAgentCommand instanceof IConsolidableAgentCommand)
            {
                answer = (IConsolidableAgentCommand)fAgentCommand;
            }
            return answer;
        }
    }

    /**
     * The bridge is read when the queued command runs, so the change goes to whatever main bridge
     * exists at that moment.
     */
    public void setMetricShutoffState(final AgentMetric metric, boolean isShutoff) {
		getFeedbackChannel().trace(sModule,"setMetricShutoffState");
        IAgentCommand command = new IAgentCommand() {
                public void handleAgentCommand() throws Exception {
                    fAgentBridge.setMetricShutoffState(metric, isShutoff);
                }
            }; 
        addToReportingQueue(command);
    }
    
    /**
     * While data may be sent, gathers one timeslice with the current type and moves the type from
     * 0 to 1 to 2. The reporting queue is then drained either way, until sendNextItem returns
     * false, giving true. Any exception stops draining and gives false; an undeliverable message
     * is logged only while the post office is still open.
     */
    public boolean harvest()
    {
        //gather metrics if connection is not being started up and
        //the connection is not finishing initialization


        if (shouldSendData())        {
			// The type passed here is read before being advanced, so the first harvest after a
			// connect gets 0, the second gets 1, and all later ones get 2.
			fHarvester.harvest(MasterClock.currentTimeMillis(), fTimesliceType);
            if (fTimesliceType == 0) {
                fTimesliceType = 1;
            } else if (fTimesliceType == 1) {
                fTimesliceType = 2; // once the first long run is done, we want normal behavior
            }
        }             

        //send the filtered/captured metrics over the wire
        
        boolean keepSending = true;
        while (keepSending)
        {
            try
            {
                keepSending = sendNextItem();
            }
            catch(MessageUndeliverableException mue)
            {
                // Assumes a server is set, which holds once any connection attempt has run.
                if(!getConnectedServer().getPostOffice().isClosed())
                {
                    getFeedbackChannel().error(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reporter_Exception_Message"));
                    if (getFeedbackChannel().isVerboseEnabled(sModule))
                    {                           
                        getFeedbackChannel().verbose(mue);
                    }
                }
            
                return false;
            }
            catch(Exception e)
            {
                getFeedbackChannel().error(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reporter_Exception_Message"));
                if (getFeedbackChannel().isVerboseEnabled(sModule))
                {                           
                    getFeedbackChannel().verbose(e);
                }
            
                return false;
            }
        }
		
		return true;
    }

//Returns the time in millis between metric caputre and metric reporting to the server
    public long getAgentHarvestTimeMillis()
    {
        // Delegates to the harvester's configured period.
        return fHarvester.getHarvestPeriodInMillis();
    }

	/**
	 * If no item was sent since the previous call, the server is force-disconnected; the snapshot
	 * is then updated either way. For example, a snapshot of 10 and a count of 10 disconnects,
	 * while a count of 14 simply becomes the new snapshot. How often this is called sets how long
	 * the server may stay silent.
	 */
	public synchronized void watchDog() {
		ConnectedServer server = getConnectedServer();
		if (server != null) {
			if (server.isConnected()) {
				if (fWatchdogCommandCount == fCommandCount.get()) {
					getFeedbackChannel().warn("Enterprise Manager responding too slowly, disconnecting");
					server.forceDisconnect();
				}
				fWatchdogCommandCount = fCommandCount.get();

			}
		}
	}

	/**
	 * Receives load-balancer pushes for the advanced connection registered in doInitialize.
	 */
	private class LoadBalancerNotificationListener implements ILoadBalancerNotificationListener {
        public void closing() throws ConnectionException {
            // Don't care about this.
        }

        /**
         * Acts only if the failover policy accepts the new list. A change in whether data may be
         * sent always flags a lost connection so the connection is made again; otherwise the flag
         * is set only when the server no longer asks to stay connected. The send flag is then
         * updated to match.
         */
        public void noticeLoadBalancerUpdated(AdvancedReconnectInfo reconnectInfo) throws ConnectionException {
			getFeedbackChannel().info("New list via update: " + reconnectInfo);
			if (fFailoverPolicy.setAdditionalFailoverServers(fFailoverPolicy.getAuthoritativeServer(),reconnectInfo)) {
				getFeedbackChannel().info("New list accepted");
				if (shouldSendData() != reconnectInfo.getAllowSend()) {
					fConnectionRunnable.setLostConnection(true);  //Cause reconnect to occur
				} else {
					//True means disconnect retry
					fConnectionRunnable.setLostConnection(!reconnectInfo.getStayConnected());
				}
				setStartSendingData(reconnectInfo.getAllowSend());
			}
        }
	}

	

    /**
     * Control channel given to the server for one named bridge. Most control messages are ignored,
     * transaction-trace filters are passed on unchanged, and metric shutoffs are renamed with the
     * bridge's routing prefix before observers hear them.
     */
    public static class NamedAsyncAgentControlChannel
        extends AAsyncMessagePipeEndpoint
        implements IAsyncAgentControlChannel
    {
        private IsengardServerConnectionManager fConnectionManager;
		private final String fNamedPrefix;

        /**
         * For bridge "shop" the prefix becomes "!BRIDGE!shop|", which matches how the bridge's own
         * metrics are named on the agent side.
         */
        public NamedAsyncAgentControlChannel(IsengardServerConnectionManager
                                             connectionManager,
                                             PostOffice po, String name)
            throws InvalidIsengardInterface
        {
            super(po, IAsyncAgentControlChannel.class);
            fNamedPrefix = kBridgeRoutingPrefix + name + "|";
            fConnectionManager = connectionManager;
        }

        public void startSendingData() { /* do nothing */ }

        public void handleAckRefreshConnection() { /* do nothing */ }

        public void setActualName(String name) { /* do nothing */ }

        public void setReportingState(boolean isEnabled) { /* do nothing */ }

        /**
         * For example, a shutoff for "Backend:Calls" on bridge "shop" reaches observers as
         * "!BRIDGE!shop|Backend:Calls"; a name that cannot be built is logged at debug level and
         * dropped.
         */
        public void setMetricShutoff(AgentMetric metric, boolean isOff) {
            try {
                AgentMetric prefixedMetric = new AgentMetric(fNamedPrefix + metric.getAttributeURL(), metric.getAttributeType());
                fConnectionManager.tellObserversAboutMetricShutoff(prefixedMetric, isOff);
            } catch (BadlyFormedNameException e) {
                getFeedbackChannel().debug(sModule, "Failed to build metric name: " + e.getMessage());
                getFeedbackChannel().debug( e);
            }
        }

        public void updateTTFilter(ITransactionTraceFilter filter, boolean add)
        {
            fConnectionManager.tellObserversToUpdateTTFilter(filter, add);
        }

        public void close() {
            super.close();
        }

    }


	/**
	 * Couple the Agent's MetricRecordingAdmin interface to the named agent.
	 * Name and host/process/agent triplet come from the named agent bridge;
	 * everything else delegates to the original agent.
	 */
	public static class NamedAgentAdapter extends AgentAdapter {

		/**
		 * Source of the name and triplet this adapter reports in place of the delegate's.
		 */
		private final NamedAgentBridgeInfo fInfo;

		public NamedAgentAdapter(IAgent delegate, NamedAgentBridgeInfo info) {
			super(delegate);
			fInfo = info;
		}
		
		public String IAgent_getName() {
			return fInfo.getAgentName();
		} 
		
		/**
		 * Builds a new array each call from the bridge info's host, process and agent name; the
		 * rest of IAgent is answered by the delegate.
		 */
		public String[] IAgent_getHostProcessAgentTriplet() {
			String[] result = new String[3];
			result[0] = fInfo.getHost();
			result[1] = fInfo.getProcess();
			result[2] = fInfo.getAgentName();
			return result;
		}

		/**
		 * @return the name of the named agent bridge
		 */
		public String getName() {
			return fInfo.getName();
		}
	}






    /**
     * Registers one named bridge on the current connection. It creates a named async channel and a
     * sync channel on the main channels' post offices, gets a bridge service from the agent
     * manager, and registers the bridge's host, IP, process and name, with host and IP taken from
     * this client when missing. It then stores the bridge, activates auto-tracing for an adapter
     * agent, and records which agent hosts it. Callers hold the per-name lock. A failure before
     * setAgentBridge leaves the bridge null, so the lazy connect in
     * reportTimeslicesForNamedAgentBridges tries again later.
     */
    private void connectNamedAgentBridge(NamedAgentBridgeInfo entry) {
        try {
            ConnectedServer server = getConnectedServer();
            NamedAsyncAgentControlChannel
                asyncAgentControlChannel = new NamedAsyncAgentControlChannel(this,
                        fAsyncAgentControlChannel.getPostOffice(), entry.getName());
            SyncAgentControlChannel
                syncAgentControlChannel = new SyncAgentControlChannel(this,
                                        fSyncAgentControlChannel.getPostOffice());
            MessageServiceInfo info =
                fAgentManager.createNewAgentBridgeService(asyncAgentControlChannel.getPipeAddress(),
                                                          syncAgentControlChannel.getServiceInfo());

            IAgentBridgeService bridge = MessageServiceFactory.getService(
                getPostOffice(), IAgentBridgeService.class, info);
            if (getFeedbackChannel().isDebugEnabled(sModule)) {
                getFeedbackChannel().debug(sModule, "AGENT-NAME: connectNamedAgentBridge Agent Name: " + entry.getAgentName() + ",  Actual Agent Name: " + fActualAgentName);
            }

            if (entry.getHost() == null) {
                entry.setHost(fClientInfo.getHostName());
            }
            if (entry.getIpaddr() == null) {
                entry.setIpaddr(fClientInfo.getIPAddress());
            }
            // okToDisconnect is always false for named bridges, unlike the main registration.
            bridge.handleRegisterAgent(entry.getHost(), entry.getIpaddr(), entry.getProcess(), entry.getAgentName(), fClientInfo.isClonedAgent(), /* okToDisconnect */ false, fServerLocator.getSocketType(), getSupportedTransactionTraceFilterTypes());
            entry.setAgentBridge(bridge);
            entry.setAsyncControlChannel(asyncAgentControlChannel);

            IAgent agent = entry.getAgent();
            if (agent == null) {
                // The adapter is created only once per entry and reused on reconnects, so the
                // auto-tracing bean always gets that entry's adapter.
                entry.setAgent(new NamedAgentAdapter(getAgent(), entry));
            }
            server.addBean(AutoTracingTriggerServiceBean.class,entry.getAgent());

            String[] agentTriplet = getAgent().IAgent_getHostProcessAgentTriplet();
            // Hosting agent is written as host|process|agent, taken from the real agent's triplet.
            String hostingAgent = agentTriplet[0] + "|" + agentTriplet[1] + "|" + agentTriplet[2];
            
            long now = System.currentTimeMillis();
            // The same type code 21 is used for the metric and its value, and both timestamps are
            // the current wall-clock time.
            AgentMetricData metric = new AgentMetricData(new AgentMetric(":Hosting Infrastructure Agent",
                                                                         21),
                                                         Frequency.kDefaultAgentFrequency,
                                                         new StringTimeslicedValue(21, now, now, null, hostingAgent));
            bridge.recordTimesliceBindingList(new AgentMetricData[]{metric});

        } catch (ConnectionException e) {
            getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage());
            getFeedbackChannel().debug( e);
        } catch (com.dorratra.isengard.messageprimitives.service.IllegalServiceAccessException e) {
            getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage());
            getFeedbackChannel().debug( e);
        } catch (InvalidIsengardInterface e) {
            getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage());
            getFeedbackChannel().debug( e);
        } catch (com.dorratra.isengard.container.BeanActivationException e) {
            getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage());
            getFeedbackChannel().debug( e);
        } catch (BadlyFormedNameException e) {
            getFeedbackChannel().error(sModule, "Failed to connect agent bridge: " + e.getMessage());
            getFeedbackChannel().debug( e);
        }
    }

    /**
     * Convenience overload with no bridge type.
     */
    public void addNamedAgentBridge(String name, String host, String ipaddr, String process, String agent) {
        addNamedAgentBridge(name, host, ipaddr, process, agent, null);
    }

    /**
     * A null name is ignored; otherwise a fresh entry is built with no bridge or control channel
     * yet.
     */
    public void addNamedAgentBridge(String name, String host, String ipaddr, String process, String agent, String type) {
        if (name == null) {
            return;
        }
        addNamedAgentBridge(new NamedAgentBridgeInfo(name, host, ipaddr, process, agent, type, /*agentBridge*/ null, /* async control channel */ null));
    }

    /**
     * Registers a named agent bridge described by the given entry (which may carry container and
     * application details), or adds a reference if its name already has one.
     */
    public void addNamedAgentBridge(NamedAgentBridgeInfo bridgeInfo) {
        // The first call switches reporting to the splitting paths and loads the metric clamp.
        // Under the per-name lock, a new name is stored, and is connected and reported to the
        // environment administrator at once if the server is connected and sending. A name that
        // already exists only has its instance count raised, and the passed info is discarded; so
        // adding "shop" twice needs two removals before it goes away.
        String name = bridgeInfo.getName();
        if (name == null) {
            return;
        }
        if (!isAgentBridgeInitialized.get()) {
            isAgentBridgeInitialized.compareAndSet(false, true);
            sMetricClampSize = getMetricClampSize();
            if (getFeedbackChannel().isTraceEnabled(sModule)) {
                getFeedbackChannel().trace(sModule, "AGENT-NAME: addNamedAgentBridge First Time - Actual Agent Name: " + fActualAgentName);
            }
        }

        Lock lock = lockByKey.lock(name);
        try {
            NamedAgentBridgeInfo entry = fNamedAgentBridges.get(name);
            // if there is no entry create new one
            if (entry == null) {
                // The existence check is made under the per-name lock, so concurrent adds for
                // one name create only one entry.
                {
                    entry = bridgeInfo;
                    ConnectedServer server = getConnectedServer();
                    if (server != null && server.isConnected() && shouldSendData()) {
                        connectNamedAgentBridge(entry);
                        fAgent.IAgent_getEnvironmentAdministrator().reportNamedAgentBridgeInformation(entry);
                    }
                    // The entry is stored even when it could not be connected yet, so later
                    // reports or reconnects can connect it.
                    fNamedAgentBridges.put(name, entry);
                }
            } else { // if there is an entry, it means the there is a connection already. we only need to increase the reference count
                entry.fInstanceCount++;
            }
        } finally {
            lockByKey.unlock(name,lock);
        }

    }
    
    /**
     * Ignored for a null name, before any bridge has ever been added, or for an unknown name.
     * While others still use the name, only the instance count goes down; the last removal tells
     * the server the bridge is disconnecting and drops the entry, even if that call fails.
     */
    public void removeNamedAgentBridge(String name) {
        if (name == null) {
            return;
        }
        if (!isAgentBridgeInitialized.get()) {
            return;
        }
        Lock lock = lockByKey.lock(name);
        try {
            NamedAgentBridgeInfo  entry = fNamedAgentBridges.get(name);
            if (entry == null) {
                return;
            }

            //check the reference count. if it has other connection which is using this information,
            // we just decrease the reference count
            if (entry.fInstanceCount > 1) {
                entry.fInstanceCount--;
                return;
            }
            
            IAgentBridgeService bridge = entry.getAgentBridge();
            try {
                if (bridge != null) {
                    bridge.handleClientDisconnect();
                }
            } catch (ConnectionException e) {
                getFeedbackChannel().error(sModule, "Failed to disconnect agent bridge: " + e.getMessage());
                getFeedbackChannel().debug( e);
            }
            fNamedAgentBridges.remove(name);
        } finally {
            lockByKey.unlock(name,lock);
        }
    }

    /**
     * Runs after each handshake and gives every stored bridge a new registration on the new
     * connection, locking each name in turn. The map's iterator is weakly consistent, so a bridge
     * added during the pass may or may not be visited.
     */
    private void reconnectNamedAgentBridges()
    {
        if (!isAgentBridgeInitialized.get()) {
            return;
        }
        Iterator<Map.Entry<String, NamedAgentBridgeInfo>> it = fNamedAgentBridges.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, NamedAgentBridgeInfo> mapEntry = it.next();
            NamedAgentBridgeInfo entry = mapEntry.getValue();
            String name = mapEntry.getKey();
            Lock lock = lockByKey.lock(name);
            try {
                connectNamedAgentBridge(entry);
            } finally {
                lockByKey.unlock(name, lock);
            }
		}
    }

    /**
     * Visits each stored entry without taking the per-name locks, so entries may change while they
     * are being visited; nothing happens if no bridge was ever added.
     */
    public void acceptNamedAgentBridgeVisitor(NamedAgentBridgeVisitor v)
    {
        if (!isAgentBridgeInitialized.get()) {
            return;
        }
        Iterator<NamedAgentBridgeInfo> it = fNamedAgentBridges.values().iterator();
        while (it.hasNext()) {
            NamedAgentBridgeInfo info = it.next();
            v.visit(info);
        }
    }

    /**
     * Static, so one stale-metric service serves every instance; while it is null, reportTimeslice
     * skips stale-metric removal.
     */
    private static StaleMetricService fStaleMetricsService = null;

    /**
     * Returns the shared service, or null if none was set.
     */
    public static StaleMetricService getStaleMetricsService() {
        return fStaleMetricsService;
    }

    /**
     * Replaces the shared service for every instance; passing null turns removal off.
     */
    public static void setStaleMetricsService(StaleMetricService service) {
        fStaleMetricsService = service;
    }

    /**
     * Callback notified once a queued report has been sent successfully.
     */
    public interface IReportQueueCallback{
    	/**
    	 * Called once the queued status change has been handed to the bridge without error; a
    	 * failed send does not call it.
    	 */
    	public void noticeSuccess();
    }
}
