/*
 * The server's stand-in: it stands in for the server (the collector the agents report to), which is not in this
 * repo. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionLibrary;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionUpdatesRegistrationService;
import com.dorratra.introscope.spec.server.beans.action.IAlertActionService;
import com.dorratra.introscope.spec.server.beans.alert.IAlertService;
import com.dorratra.introscope.spec.server.beans.alertdowntime.IAlertDowntimeScheduleService;
import com.dorratra.introscope.spec.server.beans.bundle.IBundleService;
import com.dorratra.introscope.spec.server.beans.calculator.ICalculatorService;
import com.dorratra.introscope.spec.server.beans.dashboard.IDashboardService;
import com.dorratra.introscope.spec.server.beans.feature.IFeatureService;
import com.dorratra.introscope.spec.server.beans.help.IHelpService;
import com.dorratra.introscope.spec.server.beans.image.IImageService;
import com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupingService;
import com.dorratra.introscope.spec.server.beans.snmp.ISnmpCollectionService;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.AlertDowntimeScheduleItemType;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.EntityAlertItemType;
import com.dorratra.introscope.spec.server.type.FeatureItemType;
import com.dorratra.introscope.spec.server.type.ImageItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.ReportTemplateItemType;
import com.dorratra.reporting.common.IReportService;
import com.dorratra.reporting.common.IReportStateService;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.introscope.appmap.common.alert.ITriageMapAlertService;
import com.dorratra.introscope.appmap.common.entity.IMapEntityService;
import com.dorratra.introscope.spec.server.beans.agent.IAgentManager;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentService;
import com.dorratra.introscope.spec.server.beans.domain.IDomainService;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataManager;
import com.dorratra.introscope.spec.server.beans.metrictree.IMetricTreeManager;
import com.dorratra.introscope.spec.server.beans.clusters.IClusterService;
import com.dorratra.introscope.spec.server.beans.clw.ICommandLineWorkstationService;
import com.dorratra.introscope.spec.server.beans.clocksync.IClockSyncAgent;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.beans.construct.IConstructService;
import com.dorratra.introscope.spec.server.beans.extension.ICentralizedExtensionManager;
import com.dorratra.introscope.spec.server.beans.jdbc.IJDBCDataService;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.beans.session.ISessionManager;
import com.dorratra.introscope.spec.server.beans.user.IUserService;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer;
import com.dorratra.introscope.threaddump.common.IThreadDumpService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * A plain stand-in of the server. It listens on a loopback port, speaks the server side of the project's
 * messaging (com.dorratra.isengard: handshake, group join, the registry at mailbox 1 of its "main" post office,
 * method calls and results) through the project's own hub, post office, transports and message services, answers
 * the agents' calls (ILoadBalancer, IAgentManager, the agent bridges, IAppMapAgentService, RemoteHttpCallService) and the workstations'
 * (ISessionManager, ICommandLineWorkstationService, IJDBCDataService, IPropertyService, IConsoleService; the console's
 * construct state services ({@link ConstructStateService}), IAgentService, IMetricTreeManager, IMetricDataManager), keeps what the agents
 * send in memory ({@link AgentDataStore}) and prints it as it arrives.
 * <p>
 * Settings (system properties): <code>standin.port</code> (or the first argument) the port, <code>standin.log.level</code>
 * the level of the messaging's log (default WARN), <code>standin.appmap.granularity</code> the application map aging
 * period in milliseconds that the agents are given (default one hour), <code>standin.bizdef.transactions</code> the business definitions it gives the agents
 * ({@link BizDefinitionService}), <code>standin.websocket.port</code> a port
 * where it also takes the messaging over WebSocket connections: "wss" with the key store that
 * <code>javax.net.ssl.keyStore</code> and <code>javax.net.ssl.keyStorePassword</code> name, else "ws";
 * <code>standin.users</code> and <code>standin.mom.password</code> the users who may log in ({@link SessionManagerService});
 * <code>standin.help.url</code> the help URL it gives the consoles (IHelpService).
 * Its other system properties are the server settings that clients read (IPropertyService).
 */
public class ServerStandIn {

	public static final String kPortProperty = "standin.port";

	public static final String kLogLevelProperty = "standin.log.level";

	public static final String kAppMapGranularityProperty = "standin.appmap.granularity";

	public static final String kWebSocketPortProperty = "standin.websocket.port";

	public static final String kHelpUrlProperty = "standin.help.url";

	private final PostOfficeHub fHub;
	private final PostOffice fPostOffice;
	private final AgentDataStore fStore;
	private final ThreadDumpService fThreadDumps;
	private final ServerSocket fServerSocket;
	private volatile WebSocketServerTransport fWebSocket;
	private volatile boolean fClosed;
	/** every construct service it keeps (IBundleService.cloneModule copies a module's constructs in each) **/
	private final List<ConstructStateService> fConstructServices = new ArrayList<ConstructStateService>();

	/**
	 * Starts the hub, its post office, the registry and the services, and listens on the loopback port.
	 *
	 * @param port the port, 0 for any free one
	 * @param feedback the log of the messaging
	 * @param out where the agents' data are printed
	 */
	public ServerStandIn(int port, IModuleFeedbackChannel feedback, PrintStream out) throws IOException, IsengardException {
		fStore = new AgentDataStore(out);
		// the hub takes the server group's name: clients close when a post office of that hub goes away
		fHub = new PostOfficeHub(KIsengardConstants.kServerGroup, new StandInAuthentication(),
				TransportConfiguration.getDefaultServerConfigurationNoHttpTunneling(), feedback,
				ServerStandIn.class.getClassLoader(), new DefaultThreadFactory(true));
		fPostOffice = new PostOffice(fHub, PostOffice.kMainPostOfficeName, 4);
		new StandInRegistry(fPostOffice);

		register(ILoadBalancer.class, new LoadBalancerService());
		register(IAgentManager.class, new AgentManagerService(fPostOffice, fStore));
		register(IAppMapAgentService.class, new AppMapAgentService(fStore,
				Long.getLong(kAppMapGranularityProperty, 60 * 60 * 1000L)));
		// the workstations' login and the command-line client's, the JDBC driver's and the console's services
		SessionManagerService sessions = new SessionManagerService(out);
		register(ISessionManager.class, sessions);
		register(ICommandLineWorkstationService.class, new CommandLineWorkstationService(fPostOffice, sessions, fStore, out));
		register(IJDBCDataService.class, new JDBCDataService(sessions, fStore, out));
		register(IPropertyService.class, new PropertyService());
		register(IConsoleService.class, new ConsoleService(sessions, out, this::shutDown));
		// the console's Get Help opens the URL of the setting standin.help.url (none: the console logs that help failed)
		URL helpUrl = System.getProperty(kHelpUrlProperty) == null ? null : new URL(System.getProperty(kHelpUrlProperty));
		register(IHelpService.class, (IHelpService) () -> helpUrl);
		// what the desktop console asks for after its login: its user (permissions, preferences), the construct
		// service, its clock's skew, the extensions deployed
		DomainService domains = new DomainService(fPostOffice, sessions, out);
		register(IUserService.class, new UserService(sessions, domains));
		register(IConstructService.class, new ConstructService());
		register(IClockSyncAgent.class, new ClockSyncService(fPostOffice));
		register(ICentralizedExtensionManager.class, new ExtensionManagerService());
		// the console's construct tracking and the investigator's agents and metric tree
		register(IDomainService.class, domains.getConstructs().asService(IDomainService.class));
		register(IAgentService.class, PartialService.of(IAgentService.class, new AgentService(fPostOffice, sessions, fStore)));
		MetricTreeService metricTree = new MetricTreeService(fPostOffice, sessions, fStore, out);
		register(IMetricTreeManager.class, PartialService.of(IMetricTreeManager.class, metricTree));
		// the location map's metric paths
		register(com.dorratra.introscope.spec.server.beans.metricpath.IMetricPathManager.class, PartialService.of(com.dorratra.introscope.spec.server.beans.metricpath.IMetricPathManager.class, metricTree));
		register(IClusterService.class, PartialService.of(IClusterService.class, new ClusterService()));
		registerConstructs(IDashboardService.class, DashboardItemType.kDashboardItemType, sessions, out);
		BundleService bundles = new BundleService(sessions, fConstructServices); // a module's copy
		bundles.fModules = registerConstructs(IBundleService.class, ManagementModuleItemType.kManagementModuleItemType, sessions, out, bundles);
		// the alerts, evaluated on the agents' data, and the alert actions they run (AlertService)
		AlertService alertService = new AlertService(fPostOffice, sessions, out);
		ConstructStateService alerts = new ConstructStateService(fPostOffice, sessions, out, AlertItemType.kAlertItemType, AlertService.kAlertConstructs, alertService);
		register(IAlertService.class, alerts.asService(IAlertService.class));
		fConstructServices.add(alerts);
		ConstructStateService actions = registerConstructs(IAlertActionService.class, AlertActionItemType.kAlertActionItemType, sessions, out, alertService);
		ConstructStateService groupings = registerConstructs(IMetricGroupingService.class, MetricGroupingItemType.kMetricGroupingItemType, sessions, out);
		alertService.evaluate(fStore, alerts, groupings, actions);
		register(com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupManager.class, PartialService.of(com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupManager.class, new MetricGroupManagerService(fStore, groupings)));
		MetricGroupingDataService groupingData = new MetricGroupingDataService(fPostOffice, sessions, fStore, groupings, out);
		register(com.dorratra.introscope.spec.server.beans.metricdata.IMetricGroupingDataManager.class, PartialService.of(com.dorratra.introscope.spec.server.beans.metricdata.IMetricGroupingDataManager.class, groupingData));
		register(com.dorratra.introscope.spec.server.beans.metricdata.ISimpleAlertDataManager.class, PartialService.of(com.dorratra.introscope.spec.server.beans.metricdata.ISimpleAlertDataManager.class, new SimpleAlertDataService(fPostOffice, sessions, fStore, alerts, groupingData, out))); // an alert's preview
		register(com.dorratra.introscope.spec.server.beans.alert.IAlertDataManager.class, PartialService.of(com.dorratra.introscope.spec.server.beans.alert.IAlertDataManager.class, new AlertDataService(fPostOffice, sessions, fStore, alerts, groupingData, out))); // alert lights
		// the report templates and the reports filled from the metric groupings' data
		registerConstructs(IReportStateService.class, ReportTemplateItemType.kReportTemplateType, sessions, out);
		register(IReportService.class, new ReportService(sessions, fStore, groupings, out));
		ConstructStateService calculators = registerConstructs(ICalculatorService.class, CalculatorItemType.kCalculatorItemType, sessions, out);
		register(com.dorratra.introscope.spec.server.beans.metricdata.ICalculatorDataManager.class, PartialService.of(com.dorratra.introscope.spec.server.beans.metricdata.ICalculatorDataManager.class, new CalculatorDataService(fPostOffice, sessions, fStore, calculators, groupingData, out))); // a calculator's preview
		// its history (the timeslices it keeps) answers history queries and reports: the console's setting of that
		ConstructStateService features = registerConstructs(IFeatureService.class, FeatureItemType.kFeatureItemType, sessions, out);
		try {
			features.add(new com.dorratra.introscope.spec.server.descriptor.ESEFeatureDescriptor("introscope.enterprisemanager.database.available", false, "true", 6));
			// it hands the agents' error snapshots on to the consoles' subscriptions (the live error viewer)
			features.add(new com.dorratra.introscope.spec.server.descriptor.ESEFeatureDescriptor("introscope.enterprisemanager.errordetector.available", false, "true", 6));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		registerConstructs(IAlertDowntimeScheduleService.class, AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, sessions, out);
		registerConstructs(IImageService.class, ImageItemType.kImageItemType, sessions, out);
		ConstructStateService snmpCollections = registerConstructs(ISnmpCollectionService.class, SnmpCollectionItemType.kSnmpCollectionItemType, sessions, out);
		register(com.dorratra.introscope.spec.server.beans.snmp.ISnmpService.class, new SnmpService(sessions, new MetricGroupManagerService(fStore, groupings), snmpCollections, out)); // the console's Publish MIB
		// the map's entities and entity alerts, by their descriptors' ID classes, and the entity alerts' states
		ConstructStateService entities = new ConstructStateService(fPostOffice, sessions, out, EntityAlertItemType.kEntityAlertItemType, TriageMapAlertStatus.kTriageMapConstructs, null);
		register(IMapEntityService.class, entities.asService(IMapEntityService.class));
		ConstructStateService entityAlerts = new ConstructStateService(fPostOffice, sessions, out, EntityAlertItemType.kEntityAlertItemType, TriageMapAlertStatus.kTriageMapConstructs, null);
		register(ITriageMapAlertService.class, entityAlerts.asService(ITriageMapAlertService.class));
		fConstructServices.add(entities);
		fConstructServices.add(entityAlerts);
		register(com.dorratra.introscope.appmap.common.alert.ITriageMapAlertDataService.class, PartialService.of(com.dorratra.introscope.appmap.common.alert.ITriageMapAlertDataService.class, new AlertDataService(fPostOffice, sessions, fStore, new TriageMapAlertStatus(entityAlerts, entities), out)));
		register(IMetricDataManager.class, PartialService.of(IMetricDataManager.class, new MetricDataService(fPostOffice, sessions, fStore, out)));
		TransactionTraceService traces = new TransactionTraceService(fPostOffice, sessions, fStore, out);
		register(com.dorratra.introscope.spec.server.beans.transactiontrace.ITransactionTraceService.class, traces);
		register(com.dorratra.introscope.spec.server.beans.event.IEventManager.class, PartialService.of(com.dorratra.introscope.spec.server.beans.event.IEventManager.class, new EventManagerService(traces, sessions, out)));
		// the console's dynamic instrumentation, passed to the agents
		register(com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks.class, PartialService.of(com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks.class, new AgentInstrumentationProxyService(fPostOffice, sessions, out)));
		// the agents' thread dumps, taken through the IAgentThreadDumpService each agent registers
		register(IThreadDumpService.class, PartialService.of(IThreadDumpService.class, fThreadDumps = new ThreadDumpService(fPostOffice, sessions, out)));
		register(com.dorratra.introscope.soa.dependencymap.IDependencyMap.class, new DependencyMapService(fStore)); // 116's dependency metric viewers
		register(com.dorratra.introscope.ext.common.typeviews.datadriven.IDataDrivenRepositoryService.class, new DataDrivenRepositoryService()); // 111's views
		// the console's maps of the agents' application map data
		register(com.dorratra.introscope.spec.server.beans.apm.IApmService.class, PartialService.of(com.dorratra.introscope.spec.server.beans.apm.IApmService.class, new ApmService(fPostOffice, sessions, fStore, out)));
		register(com.dorratra.introscope.spec.server.beans.apm.IApmPropertyService.class, new ApmPropertyService());
		register(com.dorratra.introscope.spec.server.beans.resourcemetrics.IReverseResourceMetricLookup.class, new ReverseResourceMetricService(fPostOffice, fStore));
		register(com.dorratra.introscope.application.common.frontend.IFrontendApplicationManager.class, PartialService.of(com.dorratra.introscope.application.common.frontend.IFrontendApplicationManager.class, new BusinessApplicationAgent(fStore)));
		register(com.dorratra.introscope.application.common.business.IBusinessSegmentManager.class, PartialService.of(com.dorratra.introscope.application.common.business.IBusinessSegmentManager.class, new BusinessApplicationAgent(fStore)));
		// the console's active feedback (the agents' metrics limit clamps, the stand-in's health, its cluster of one)
		EventMonitorService monitor = new EventMonitorService(fPostOffice, sessions, fStore, out, this::getPort);
		register(com.dorratra.apm.em.monitor.isengard.IEventMonitorService.class, monitor);
		register(com.dorratra.apm.em.monitor.isengard.IClusterMonitorService.class, new ClusterMonitorService(sessions, monitor));
		register(com.dorratra.apm.em.monitor.isengard.ISystemHealthStatusMonitorService.class, new SystemHealthService(sessions, monitor));
		register(com.dorratra.introscope.spec.server.beans.loadbalancer.ILoadBalancerAdmin.class, PartialService.of(com.dorratra.introscope.spec.server.beans.loadbalancer.ILoadBalancerAdmin.class, new LoadBalancerAdminService(monitor)));
		// the agent's and its extensions' application map JSON, posted to the server's REST endpoints
		register(com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallService.class, PartialService.of(com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallService.class, new RemoteHttpService(fPostOffice, fStore, out)));
		// the business definitions of its setting standin.bizdef.transactions
		BizDefinitionService bizDefinitions = new BizDefinitionService(System.getProperty(BizDefinitionService.kTransactionsProperty));
		register(IBizDefinitionLibrary.class, bizDefinitions);
		register(IBizDefinitionUpdatesRegistrationService.class, bizDefinitions);

		fServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptConnections, "Server Stand-in Acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
		out.println("Server stand-in listening on " + fServerSocket.getInetAddress().getHostAddress() + ":" + getPort());
	}

	/**
	 * Registers the construct state service of the interface: its constructs kept in memory, in the super domain.
	 */
	private <T extends IMessageService> ConstructStateService registerConstructs(Class<T> serviceInterface, ItemType itemType,
			SessionManagerService sessions, PrintStream out) throws IsengardException {
		return registerConstructs(serviceInterface, itemType, sessions, out, null);
	}

	/**
	 * @param ownMethods answers the interface's own methods, or null
	 */
	private <T extends IMessageService> ConstructStateService registerConstructs(Class<T> serviceInterface, ItemType itemType,
			SessionManagerService sessions, PrintStream out, Object ownMethods) throws IsengardException {
		ConstructStateService constructs = new ConstructStateService(fPostOffice, sessions, out, itemType,
				ConstructStateService.inSuperDomain(serviceInterface), ownMethods);
		register(serviceInterface, constructs.asService(serviceInterface));
		fConstructServices.add(constructs);
		return constructs;
	}

	private <T> void register(Class<T> serviceInterface, IMessageService handler) throws IsengardException {
		RegisteredMessageService<T> service = new RegisteredMessageService<T>(fPostOffice);
		service.allowAllGroupsToAccess();
		service.registerService(serviceInterface, handler);
	}

	private void acceptConnections() {
		while (!fClosed) {
			try {
				Socket socket = fServerSocket.accept();
				Thread joiner = new Thread(() -> join(socket), "Server Stand-in Join " + socket.getPort());
				joiner.setDaemon(true);
				joiner.start();
			} catch (IOException e) {
				if (!fClosed) {
					fHub.getFeedbackChannel().error("Server stand-in: accept failed", e);
				}
			}
		}
	}

	private void join(Socket socket) {
		try {
			ServerSocketTransport.accept(socket, fPostOffice);
		} catch (IOException e) {
			fHub.getFeedbackChannel().warn("Server stand-in: connection from " + socket.getRemoteSocketAddress()
					+ " failed: " + e);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	public int getPort() {
		return fServerSocket.getLocalPort();
	}

	/**
	 * Also takes the messaging over WebSocket connections (the agent's "wss" and "ws" server URLs) on a loopback port.
	 *
	 * @param port the port, 0 for any free one
	 * @param sslContext the TLS context of "wss", null for "ws"
	 * @return the port
	 */
	public int listenOnWebSocket(int port, SSLContext sslContext) throws InterruptedException {
		fWebSocket = new WebSocketServerTransport(port, sslContext, this::join);
		return fWebSocket.getPort();
	}

	/**
	 * @return the thread dumps taken of the agents
	 */
	public ThreadDumpService getThreadDumps() {
		return fThreadDumps;
	}

	/**
	 * @return the dynamic instrumentation of the agents
	 */
	public AgentInstrumentation getAgentInstrumentation() {
		return new AgentInstrumentation(fPostOffice);
	}

	/**
	 * @return what the agents sent
	 */
	public AgentDataStore getStore() {
		return fStore;
	}

	/**
	 * Closes the stand-in a second after the caller has its answer (IConsoleService.shutDownEM); its main then ends.
	 */
	private void shutDown() {
		new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignored) {
			}
			close();
		}, "Server Stand-in Shutdown").start();
	}

	public void close() {
		fClosed = true;
		try {
			fServerSocket.close();
		} catch (IOException ignored) {
		}
		if (fWebSocket != null) {
			fWebSocket.close();
		}
		fPostOffice.close();
		fHub.close();
	}

	public static void main(String[] args) throws Exception {
		String port = System.getProperty(kPortProperty, args.length > 0 ? args[0] : null);
		if (port == null) {
			System.err.println("Usage: java -D" + kPortProperty + "=<port> " + ServerStandIn.class.getName()
					+ " (or the port as the first argument)");
			System.exit(2);
		}
		SeverityLevel level = SeverityLevel.getLevelByName(System.getProperty(kLogLevelProperty, "WARN"));
		ServerStandIn standIn = new ServerStandIn(Integer.parseInt(port), new SystemOutFeedbackChannel("Server stand-in", level),
				System.out);
		String webSocketPort = System.getProperty(kWebSocketPortProperty);
		if (webSocketPort != null) {
			boolean tls = System.getProperty("javax.net.ssl.keyStore") != null;
			int listening = standIn.listenOnWebSocket(Integer.parseInt(webSocketPort), tls ? SSLContext.getDefault() : null);
			System.out.println("Server stand-in taking " + (tls ? "wss" : "ws") + " connections on port " + listening);
		}
		while (!standIn.fClosed) {
			Thread.sleep(500);
		}
		System.exit(0);
	}
}
