/*
 * Reads the collector's settings from the agent's indexed properties and copies them into the
 * ConnectionHolder and CollectorAgentData singletons. It then starts metric reporting, a periodic
 * collector-sequence cleanup, an optional Hazelcast data grid and the optional transaction task
 * pool. Last, it builds the Grizzly HTTP server and starts it on its own thread.
 * IAgentService_startService must run before anything else, because it stores the agent and
 * feedback channel that getProperties and every log helper dereference. Stopping tears down the
 * server, the transaction pool, the cleanup scheduler and the grid instance.
 */
package com.dorratra.introscope.agent.grizzly;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.collector.CollectorAgentWarmUp;
import com.dorratra.introscope.agent.grizzly.collector.CollectorAgentData;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.collector.ReportMetrics;
import com.dorratra.introscope.agent.grizzly.connections.CollectorSequenceRemoveTask;
import com.dorratra.introscope.agent.grizzly.imdg.DistributedMemoryGridServer;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastInMemoryDataGridServer;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.HazelcastServerInstance;
import com.dorratra.introscope.agent.grizzly.processor.TransactionMessageTaskExecutor;
import com.dorratra.introscope.agent.grizzly.server.Http2Server;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.PropertiesUtils;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.internal.LocalizationMessages;

public class GrizzlyWebServerInitService implements IDynamicService
{

	private IAgent fAgent;
	/**
	 * Every log call passes this module, so all of this service's output is grouped under one name
	 * and isDebug checks the debug level for that module alone.
	 */
	private static final Module kModule = new Module("GrizzlyWebServer");
	private IModuleFeedbackChannel fFeedback;
	/**
	 * Assigned only inside startGrizzlyWebServer; stop checks it for null, so stopping a service
	 * that never started skips the server shutdown.
	 */
	private Http2Server http2Server;
	private String hostName;
	private int port;
	/**
	 * These initial values are overwritten on start, where the property defaults are HTTP/2 off,
	 * SSL on and data grid off.
	 */
	private boolean http2Enabled = true;
	private boolean sslEnabled = true;
	private boolean imdgEnabled = false;

	// Collector Agent Properties
	public final static String kServerPortPropertyKey = "http.collector.port";
	public final static String kServerHostPropertyKey = "http.collector.host";
	public final static String kServerKeyStorePathPropertyKey = "http.collector.keyStorePath";
	public final static String kServerKeyStorePasscodePropertyKey = "http.collector.keyStorePassword";
	public final static String kServerTrustStorePathPropertyKey = "http.collector.trustStorePath";
	public final static String kServerTrustStorePasscodePropertyKey = "http.collector.trustStorePassword";
	public final static String kServerHttp2EnabledPropertyKey = "http.collector.http2.enabled";
	public final static String kServerSslEnabledPropertyKey = "http.collector.ssl.enabled";
	public final static String kServerIMDGEnabledPropertyKey = "http.collector.distributed.memory.grid.enabled";
	public final static String kServerStartDelayPropertyKey = "http.collector.start.delay";
	public final static String kServerThreadPoolSizePropertyKey = "http.collector.threadPoolSize";
	public final static String kServerCorePoolSizePropertyKey = "http.collector.corePoolSize";
	public final static String kServerSelectorRunnerCountPropertyKey = "http.collector.selectorRunnerCount";
	public final static String kServerDistributedMemoryConfigPropertyKey = "distributed.memory.config.file";
	public final static String kServerDisplayNamePropertyKey = "http.collector.displayName";

	// Enables transaction task's to be scheduled(default: true)
	public final static String kTransactionTaskEnabledPropertyKey = "transaction.task.enabled";

	// Transaction Message Task Thread Pool Size
	public final static String kTransactionTaskPoolSizePropertyKey = "transaction.task.threadPoolSize";

	// Transaction Message Task Expiry in seconds
	public final static String kTransactionTaskExpiryPropertyKey = "transaction.task.expirySeconds";

	// Transaction Message Expiry in seconds
	public final static String kTransactionMessageExpiryPropertyKey = "transaction.message.expirySeconds";

	// Collector Sequence Expiry in seconds
	public final static String kCollectorSequenceExpiryPropertyKey = "collector.sequence.expirySeconds";

	// CollectorSequenceRemoveTask Period in seconds
	public final static String kCollectorSequenceTaskPeriodPropertyKey = "collector.sequence.task.schedule.periodSecs";
	// Enables web server monitoring (default: true)
	public final static String kServerWebServerMonitoringPropertyKey = "http.collector.webServerMonitoring";

	// Kubernetes service Dns name
	public final static String kServerServiceDnsPropertyKey = "http.collector.serviceDns";

	// Namespace where datacollector is deployed
	public final static String kServerNamespacePropertyKey = "http.collector.namespace";

	/**
	 * Runs CollectorSequenceRemoveTask; a new single-thread scheduler replaces this field on each
	 * startGrizzlyWebServer call.
	 */
	private ScheduledExecutorService scheduledExecutorService;

	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	/**
	 * The agent and feedback fields are stored first because getProperties and logInfo read them
	 * on the very next lines.
	 */
	@Override
	public void IAgentService_startService(IAgent agent, Map parameters) throws Exception
	{
		fAgent = agent;
		fFeedback = agent.IAgent_getModuleFeedback();
		logInfo("Grizzly WebServer Init Service starting");

		port = getProperties().getIntProperty(kServerPortPropertyKey, 8080);
		hostName = getProperties().getProperty(kServerHostPropertyKey, "0.0.0.0");
		http2Enabled = getProperties().getBooleanProperty(kServerHttp2EnabledPropertyKey, false);
		sslEnabled = getProperties().getBooleanProperty(kServerSslEnabledPropertyKey, true);
		imdgEnabled = getProperties().getBooleanProperty(kServerIMDGEnabledPropertyKey, false);

		logInfo("Grizzly WebServer Init Service - Server Host [" + hostName + "], port [" + port + "]");

		// Blocks for any configured start delay, but returns once the server thread is launched
		// without waiting for the listener to come up.
		startGrizzlyWebServer();
		LocalizationMessages.WARNING_PROPERTIES();
	}

	/**
	 * Shuts down the HTTP server, then the transaction pool, the cleanup scheduler and the
	 * Hazelcast instance; the server and scheduler are skipped when start never created them.
	 */
	@Override
	public void IAgentService_stopService(IAgent agent) throws Exception
	{
		// Stop http2 server
		if (http2Server != null) {
			// Grizzly's shutdownNow stops the server immediately instead of waiting for in-flight
			// requests to drain.
			http2Server.getHttpServer().shutdownNow();
		}

		// Shutdown TransactionMessageTaskExecutor thread pool
		TransactionMessageTaskExecutor.getInstance().shutdownThreadPool();

		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}

		// Shutdown Hazelcast Server
		if (HazelcastServerInstance.getInstance().getServerInstance() != null) {
			HazelcastServerInstance.getInstance().getServerInstance().shutdown();
		}
	}

	/**
	 * Runs on the caller's thread up to the point where the server is started, then hands the
	 * blocking start to a new thread, so the caller regains control.
	 */
	public void startGrizzlyWebServer() {

		// Set IAgent and IModuleFeedbackChannel in ConnectionHolder
		ConnectionHolder.getInstance().setAgent(fAgent);
		ConnectionHolder.getInstance().setFeedback(fFeedback);

		// Set server details in CollectorAgentData
		String webserverDisplayName = getProperties().getProperty(kServerDisplayNamePropertyKey, hostName);
		CollectorAgentData.getInstance().setAgentData(hostName, port, webserverDisplayName, fAgent.IAgent_getHostProcessAgentTriplet());
		// These values are stored in CollectorAgentData before ConnectionHolder.init and
		// ReportMetrics.init are called below.
		CollectorAgentData.getInstance().setDistributeMemoryConfigFile(getProperties().getProperty(kServerDistributedMemoryConfigPropertyKey, "hazelcast.yaml"));
		CollectorAgentData.getInstance().setExtensionClassLoader(getClass().getClassLoader());
		CollectorAgentData.getInstance().setImdgEnabled(imdgEnabled);
		CollectorAgentData.getInstance().setTransactionTaskEnabled(getProperties().getBooleanProperty(kTransactionTaskEnabledPropertyKey, true));
		CollectorAgentData.getInstance().setK8sServiceDns(getProperties().getProperty(kServerServiceDnsPropertyKey));
		CollectorAgentData.getInstance().setNamespace(getProperties().getProperty(kServerNamespacePropertyKey));

		// Initialize ConnectionHolder class
		ConnectionHolder.getInstance().init();

		// Initialize Metric Reporting Services
		ReportMetrics.getInstance().init();
		ReportMetrics.getInstance().reportWebServerMetric(hostName + "_" + port);

		// Run CollectorSequenceRemoveTask with ScheduledExecutorService to cleanup Data Collector with inactive Collectors
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// Expiry in seconds is handed to each CollectorSequenceRemoveTask; the default is 90.
		int sequenceExpiry = getProperties().getIntProperty(kCollectorSequenceExpiryPropertyKey, 90);

		// Start Hazelcast Server
		if (imdgEnabled) {
			DistributedMemoryGridServer distributedMemoryGridServer = new HazelcastInMemoryDataGridServer();
			// startServer is called before initialize on the grid server, and both complete before
			// the HTTP server is built.
			distributedMemoryGridServer.startServer();
			distributedMemoryGridServer.initialize();
			logInfo("Grizzly WebServer Init Service - Hazelcast DistributedMemoryGridServer is on");
		}

		int seqTaskPeriod = getProperties().getIntProperty(kCollectorSequenceTaskPeriodPropertyKey, 90);
		// The first cleanup runs 180 s after scheduling, then every seqTaskPeriod seconds; with
		// the default of 90 that is at 180, 270, 360 s. A period of zero or less makes
		// scheduleAtFixedRate throw IllegalArgumentException.
		scheduledExecutorService.scheduleAtFixedRate(new CollectorSequenceRemoveTask(sequenceExpiry), 180, seqTaskPeriod, TimeUnit.SECONDS);

		// Warm up the agent; the class may be missing on older Infra Agents
		try
		{
			CollectorAgentWarmUp.getInstance().agentWarmUp(fAgent);
		}
		catch (Throwable th)
		{
			// Catching Throwable also covers NoClassDefFoundError when the warm-up class is
			// absent, so startup continues; the stack trace is logged only at debug level.
			logError("Grizzly WebServer Init Service - Unable to initialize class <com.dorratra.introscope.agent.collector.CollectorAgentWarmUp>. It requires Infra Agent version >= 21.11");
			if (isDebug()) {
				logException(th);
			}
		}

		// The delay is in seconds: a value of 5 sleeps 5000 ms on the calling thread before the
		// server is built. An interrupt ends the wait early and startup carries on.
		long httpStartupDelay = getProperties().getLongProperty(kServerStartDelayPropertyKey, 0);
		if (httpStartupDelay > 0) {
			try {
				Thread.sleep((httpStartupDelay * 1000));
			} catch (InterruptedException e) {
			}
		}

		// When a property is unset, its -1 default is passed through to Http2Server unchanged.
		int threadPoolSize = getProperties().getIntProperty(kServerThreadPoolSizePropertyKey, -1);
		int corePoolSize = getProperties().getIntProperty(kServerCorePoolSizePropertyKey, -1);
		int selectorRunnerCount = getProperties().getIntProperty(kServerSelectorRunnerCountPropertyKey, -1);

		// A thread pool size above 8 overrides both other settings. For example, 20 gives core 20
		// and 10 selectors, and 9 gives core 9 and 4 selectors by integer division. Sizes of 8 or
		// below leave the separately read values in place.
		if (threadPoolSize > 8)
		{
			corePoolSize = threadPoolSize;
			selectorRunnerCount = threadPoolSize / 2;
		}

		// Initialize Http2Server class
		http2Server = new Http2Server(hostName, port);

		// Empty-string defaults are used when no key store or trust store path is configured.
		http2Server.setKeyStorePath(getProperties().getProperty(kServerKeyStorePathPropertyKey,""));
		http2Server.setTrustStorePath(getProperties().getProperty(kServerTrustStorePathPropertyKey,""));

		try {
			// Passcodes go through decryptPasswordWithPrefix. If that call throws anything,
			// including a missing class, the catch below sets the raw property values as the
			// passcodes instead.
			http2Server.setKeyStorePasscode(PropertiesUtils.decryptPasswordWithPrefix(getProperties().getProperty(kServerKeyStorePasscodePropertyKey,"")));
			http2Server.setTrustStorePasscode(PropertiesUtils.decryptPasswordWithPrefix(getProperties().getProperty(kServerTrustStorePasscodePropertyKey,"")));
		} catch (Throwable th) {
			logError("Grizzly WebServer Init Service - Unable to initialize class <com.dorratra.util.properties.PropertiesUtils;>. It requires Infra Agent version >= 21.11");
			logError("Grizzly WebServer Init Service - It cannot use encrypted password, use plain if you use ssl");
			http2Server.setKeyStorePasscode(getProperties().getProperty(kServerKeyStorePasscodePropertyKey,""));
			http2Server.setTrustStorePasscode(getProperties().getProperty(kServerTrustStorePasscodePropertyKey,""));
		}

		http2Server.setHttp2Enabled(http2Enabled);
		http2Server.setSslEnabled(sslEnabled);
		http2Server.setCorePoolSize(corePoolSize);
		http2Server.setSelectorRunnerCount(selectorRunnerCount);
		http2Server.setWebServerMonitoring(getProperties().getBooleanProperty(kServerWebServerMonitoringPropertyKey, true));

		logInfo("Grizzly WebServer Init Service - Base Path : " + http2Server.getBasePath());
		logInfo("Grizzly WebServer Init Service - HTTP/2 Enabled : " + http2Enabled + ", SSL Enabled : " + sslEnabled);
		logInfo("Grizzly WebServer Init Service - Core Pool Size : " + corePoolSize + ", NIO Selector Runner Pool Size : " + selectorRunnerCount);

		http2Server.printSslProperties();

		// Reads back the flag stored above from transaction.task.enabled, which defaults to true.
		if (CollectorAgentData.getInstance().isTransactionTaskEnabled())
		{
			int transactionTaskPoolSize = getProperties().getIntProperty(kTransactionTaskPoolSizePropertyKey, 8);
			int transactionTaskExpiry = getProperties().getIntProperty(kTransactionTaskExpiryPropertyKey, 300);
			int transactionMsgExpiry = getProperties().getIntProperty(kTransactionMessageExpiryPropertyKey, 10);

			// The same above-8 rule applies here: a thread pool size of 12 replaces the configured
			// or default task pool size of 8.
			if (threadPoolSize > 8) {
				transactionTaskPoolSize = threadPoolSize;
			}

			logInfo("Grizzly WebServer Init Service - Transaction Task Pool Size : " + transactionTaskPoolSize + ", Transaction Task Expiry : " + transactionTaskExpiry + ", Transaction Message Expiry : " + transactionMsgExpiry);

			// Initialize Transaction Task Thread Pool
			TransactionMessageTaskExecutor.getInstance().initializeThreadPool(transactionTaskPoolSize, transactionTaskExpiry, transactionMsgExpiry);
		}

		// Start the webserver
		http2Server.makeWebServer();
		// The server is fetched after makeWebServer and captured as final so that the start thread
		// and the shutdown hook share the same instance.
		final HttpServer server = http2Server.getHttpServer();

		// The thread starts the server and registers a JVM shutdown hook. It then joins itself,
		// which never returns unless interrupted, so the thread stays alive for the life of the
		// server.
		Thread thread = new Thread(() -> {
			http2Server.startServer(server);
			logInfo("Grizzly WebServer Init Service - NetworkListener : " + server.getListener("grizzly"));

			// At JVM exit the hook stops the server immediately and then the transaction pool,
			// running in the daemon "grizzly-server-shutdown" thread group.
			Runtime.getRuntime().addShutdownHook(new Thread(WebServerMain.newShutdownWatcherThreadGroup(), new Runnable() {
				@Override
				public void run() {
					server.shutdownNow();

					// Shutdown TransactionMessageTaskExecutor thread pool
					TransactionMessageTaskExecutor.getInstance().shutdownThreadPool();
				}
			}));

			// The health endpoint is the base path followed by "datacollector/healthz".
			logInfo(String.format("Grizzly + Jersey app started. Health Check: %sdatacollector/healthz\n", http2Server.getBasePath()));
			WebServerMain.threadJoin();
		});

		thread.start();
	}

	/**
	 * Looks up the agent's properties on every call, so it dereferences fAgent and must not be
	 * used before start stores the agent.
	 */
	public IndexedProperties getProperties()
	{
		return fAgent.IAgent_getIndexedProperties();
	}

	public IAgent getAgent()
	{
		return fAgent;
	}

	public void logInfo(String str)
	{
		fFeedback.info(kModule, str);
	}

	public void logWarn(String str)
	{
		fFeedback.warn(kModule, str);
	}

	public void logError(String str)
	{
		fFeedback.error(kModule, str);
	}

	public boolean isDebug()
	{
		return fFeedback.isDebugEnabled(kModule);
	}

	public void logDebug(String str)
	{
		fFeedback.debug(kModule, str);
	}

	/**
	 * Always writes a one-line error naming the exception; the full stack trace is written only
	 * when debug is enabled for this module.
	 */
	public void logException(Throwable e)
	{
		logError("Caught exception: " + e);
		if (fFeedback.isDebugEnabled(kModule))
		{
			fFeedback.debug(kModule, "Caught exception", e);
		}
	}

	public void logException(String msg, Throwable e)
	{
		logError(msg + " " + e);
		if (fFeedback.isDebugEnabled(kModule))
		{
			fFeedback.debug(kModule, msg, e);
		}
	}

}
