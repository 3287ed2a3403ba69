/*
 * Singleton registry for connections from remote probes, keyed by probe instance ID: command
 * connections, data connections, last-alive timestamps, and a route-to-instance mapping. The
 * message-taking getters create connections on first use. When a command connection arrives under
 * a new instance ID for a route that is already known, linkCommandAndDataConnections moves the
 * existing pair of connections to the new ID. setAgent and setFeedback must be called first,
 * because connection creation, the probe manager and all logging dereference fAgent and fFeedback.
 * The class also sorts ARF messages by their op string.
 */
package com.dorratra.introscope.agent.grizzly.collector;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.collector.ProbeManager;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyCommandConnection;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyDataConnection;
import com.dorratra.introscope.agent.grizzly.connections.RouteInstanceData;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.processor.TransactionMessageTaskExecutor;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectionHolder {
	
	
	private final static ConnectionHolder INSTANCE = new ConnectionHolder();

	public static final Module HTTP_LB = new Module("HTTP Data Collector");
	/**
	 * Module that the logging methods without a module argument write to.
	 */
	public static final Module kModule = new Module("GrizzlyWebServer");
	
	/**
	 * Op for a combined request; getCommandConnMessage and getDataConnMessage rewrite it into the
	 * separate command and data ops.
	 */
	public static final String COMMAND_DATA_CONN = "commandDataConn";
	public static final String COMMAND_DATA_DISCONNECT = "disconnect";
	
	private IAgent fAgent;
	private	IModuleFeedbackChannel fFeedback;
	private 	ProbeManager fProbeManager;

	/**
	 * Maps each route to one RouteInstanceData that records the instance ID currently serving it.
	 * Each map is thread-safe on its own, but updates that span several maps are not done under a
	 * single lock.
	 */
	private Map<String, RouteInstanceData> probeConnectionRoutes = new ConcurrentHashMap<>();
	private Map<String, GrizzlyCommandConnection> commandConnections = new ConcurrentHashMap<>();
	private Map<String, GrizzlyDataConnection> dataConnections = new ConcurrentHashMap<>();
	/**
	 * Instance ID to last-alive time in milliseconds, read through getProbeAliveData.
	 */
	private Map<String, AtomicReference<Long>> probeKeepAliveDatas = new ConcurrentHashMap<>();
	/**
	 * Flag checked on each heartbeat run of the behavior registered in startReportingMetrics.
	 */
	private static boolean bSustainabilityMetricsEnabled = true;
	private static final int METRIC_POLLING_PERIOD = 7500;
	
	public static ConnectionHolder getInstance() {
		return INSTANCE;
	}

    public Map<String, GrizzlyDataConnection> getDataConnections() {
		return dataConnections;
	}

    public GrizzlyCommandConnection removeCommandConnection(String instanceId) {
		return commandConnections.remove(instanceId);
	}

    public GrizzlyCommandConnection getCommandConnection(ConnRestApiHeadersData apiHeadersData) {
		return commandConnections.get(apiHeadersData.getInstaId());
	}

    public GrizzlyCommandConnection getCommandConnection(String instanceId) {
		return commandConnections.get(instanceId);
	}

    /**
     * An existing connection gets its keep-alive time refreshed to now. A new one gets its
     * timestamp set inside createGrizzlyCommandConnection instead.
     */
    public GrizzlyCommandConnection getCommandConnection(ConnRestApiHeadersData apiHeadersData, String message) {
		GrizzlyCommandConnection grizzlyCommandConnection = commandConnections.get(apiHeadersData.getInstaId());
		if (grizzlyCommandConnection == null) {
			grizzlyCommandConnection = createGrizzlyCommandConnection(apiHeadersData, message);
		} else {
			updateProbeAliveData(apiHeadersData.getInstaId(), System.currentTimeMillis());
		}
		return grizzlyCommandConnection;
	}

    /**
     * Builds the connection from the message and the request host so that its route is known. If
     * the route is already registered and relinking succeeds, the old connection, now under the
     * new ID, is returned and the one just built is not stored. If relinking fails, the new
     * connection is stored under the new ID while the route entry still names the old ID. On an
     * exception, the result is whatever was assigned before it, which is null if the constructor
     * threw.
     */
    public GrizzlyCommandConnection createGrizzlyCommandConnection(ConnRestApiHeadersData apiHeadersData,
			String message) {
		GrizzlyCommandConnection grizzlyCommandConnection = null;
		try {
			grizzlyCommandConnection = new GrizzlyCommandConnection(getAgent(), message,
					apiHeadersData.getRequestHostName());
			String probeRoute = grizzlyCommandConnection.getRoute();
			RouteInstanceData routeInstance = getRouteInstance(probeRoute);
			if (routeInstance != null) {
				logInfo("linkCommandAndDataConnections - Found connection for agent route "
						+ routeInstance +  ". Linking to new probe instanceId: " + apiHeadersData.getInstaId());
				if (linkCommandAndDataConnections(apiHeadersData.getInstaId(), routeInstance)) {
					logInfo("linkCommandAndDataConnections - Post linking: " + routeInstance + ".");
					// Re-read under the new ID, because linking moved the old instance's command
					// connection there.
					grizzlyCommandConnection = commandConnections.get(apiHeadersData.getInstaId());
					return grizzlyCommandConnection;
				}
			} else {
				// The route is registered only when it is new, so the first instance to connect on
				// a route becomes its owner.
				addRouteInstance(probeRoute, apiHeadersData.getInstaId());
			}
			commandConnections.put(apiHeadersData.getInstaId(), grizzlyCommandConnection);

			probeKeepAliveDatas.put(apiHeadersData.getInstaId(),
					new AtomicReference<>(System.currentTimeMillis()));
		} catch (Exception e) {
		}
		return grizzlyCommandConnection;
	}

    public GrizzlyDataConnection removeDataConnection(String instanceId) {
		return dataConnections.remove(instanceId);
	}

    public GrizzlyDataConnection getDataConnection(ConnRestApiHeadersData apiHeadersData) {
		return dataConnections.get(apiHeadersData.getInstaId());
	}

    public GrizzlyDataConnection getDataConnection(String instanceId) {
		return dataConnections.get(instanceId);
	}

    /**
     * Unlike the command path, finding an existing data connection does not refresh the keep-alive
     * time.
     */
    public GrizzlyDataConnection getDataConnection(ConnRestApiHeadersData apiHeadersData, String message) {
		GrizzlyDataConnection grizzlyDataConnection = dataConnections.get(apiHeadersData.getInstaId());
		if (grizzlyDataConnection == null) {
			grizzlyDataConnection = createGrizzlyDataConnection(apiHeadersData, message);
		}
		return grizzlyDataConnection;
	}

    /**
     * Returns null, and stores nothing, if the constructor throws.
     */
    public GrizzlyDataConnection createGrizzlyDataConnection(ConnRestApiHeadersData apiHeadersData, String message) {
		GrizzlyDataConnection grizzlyDataConnection = null;
		try {
			grizzlyDataConnection = new GrizzlyDataConnection(getAgent(), message);
			dataConnections.put(apiHeadersData.getInstaId(), grizzlyDataConnection);
		} catch (Exception e) {
		}
		return grizzlyDataConnection;
	}

    /**
     * Moves both connections of the route's old instance ID to instanceId. It returns false,
     * changing nothing, if either connection is missing. For example, with route R owned by "A"
     * and a reconnect as "B": B gets A's connections and a fresh timestamp; A's map entries,
     * transaction task and collector are dropped; the connections and the route data are renamed
     * to B; and R then maps to B.
     */
    public boolean linkCommandAndDataConnections(String instanceId, RouteInstanceData routeInstanceData) {
		String oldInstanceId = routeInstanceData.getInstanceId();
		GrizzlyDataConnection grizzlyDataConnection = dataConnections.get(oldInstanceId);
		GrizzlyCommandConnection grizzlyCommandConnection = commandConnections.get(oldInstanceId);
		if (grizzlyCommandConnection == null || grizzlyDataConnection == null) {
			return false;
		}
		// New entries are stored before the old ones are removed, so for a moment both IDs resolve
		// to the same connections.
		commandConnections.put(instanceId, grizzlyCommandConnection);
		probeKeepAliveDatas.put(instanceId, new AtomicReference<>(System.currentTimeMillis()));
		dataConnections.put(instanceId, grizzlyDataConnection);
		removeCommandConnection(oldInstanceId);
		removeDataConnection(oldInstanceId);
		removeProbeAliveData(oldInstanceId);
		TransactionMessageTaskExecutor.getInstance().removeTask(oldInstanceId);
		getProbeManager().removeCollector(oldInstanceId);
		grizzlyCommandConnection.updateInstanceId(instanceId);
		grizzlyDataConnection.updateInstanceId(instanceId);
		routeInstanceData.updateInstanceId(instanceId);
		probeConnectionRoutes.put(routeInstanceData.getRoute(), routeInstanceData);
		return true;
	}

    /**
     * Returns 0 for an instance with no keep-alive entry.
     */
    public long getProbeAliveData(ConnRestApiHeadersData apiHeadersData) {
		AtomicReference<Long> keepAliveData = probeKeepAliveDatas.get(apiHeadersData.getInstaId());
		return keepAliveData != null ? keepAliveData.get() : 0L;
	}

    public long getProbeAliveData(String instanceId) {
		AtomicReference<Long> keepAliveData = probeKeepAliveDatas.get(instanceId);
		return keepAliveData != null ? keepAliveData.get() : 0L;
	}

    public RouteInstanceData getRouteInstance(String route) {
		return probeConnectionRoutes.get(route);
	}

    public void addRouteInstance(String route, String instanceId) {
		probeConnectionRoutes.put(route, new RouteInstanceData(route, instanceId));
	}

    public RouteInstanceData removeRouteInstance(String route) {
		return probeConnectionRoutes.remove(route);
	}

    public boolean existsRouteInstance(String route) {
		return probeConnectionRoutes.containsKey(route);
	}
    
    public void removeProbeAliveData(String instanceId) {
		probeKeepAliveDatas.remove(instanceId);
	}

	/**
	 * Updates only existing entries and never creates one, returning false for an unknown ID.
	 * compareAndSet compares against the value just read, so if another thread changes it in
	 * between, this write is dropped and that other value is kept.
	 */
	public boolean updateProbeAliveData(String instanceId, long lastPingResponseTime) {
    	AtomicReference<Long> keepAliveData = probeKeepAliveDatas.get(instanceId);
		if (keepAliveData != null) {
			keepAliveData.compareAndSet(keepAliveData.get(), lastPingResponseTime);
			probeKeepAliveDatas.put(instanceId, keepAliveData);
			return true;
		}
		return false;
	}
    
    /**
     * Created lazily on first use, or eagerly by init. Each creation also registers a new
     * heartbeat behavior, so calling init after this getter has already built a manager replaces
     * it and adds a second behavior.
     */
    public ProbeManager getProbeManager() {
		if (fProbeManager == null) {
			fProbeManager = createProbeManager();
		}
		return fProbeManager;
	}
	
	private ProbeManager createProbeManager() {
		// A manager is local-only only when the agent property is set to true; it defaults to
		// false.
		boolean localOnly = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.remoteagent.collector.tcp.local.only", false);
		ProbeManager probeManager = new ProbeManager(fAgent, localOnly);
		startReportingMetrics(probeManager);
		return probeManager;
	}
	
	/**
	 * Registers a behavior with the agent's common heartbeat under a fixed name, run with
	 * METRIC_POLLING_PERIOD as its period.
	 */
	private void startReportingMetrics(final ProbeManager probeManager) {
		logInfo("starting reporting Metrics");		
		fAgent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long nowInMillis) {
				if (bSustainabilityMetricsEnabled) {
				}
			}
		}, "CollectorAgentSustainabilityService", true, METRIC_POLLING_PERIOD, false);
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public void init() {
		fProbeManager = createProbeManager();
	}

	public void setAgent(IAgent agent) {
		fAgent = agent;
	}
	
	public void setFeedback(IModuleFeedbackChannel feedback) {
		fFeedback = feedback;
	}

    /**
     * These checks compare getOp exactly, case-sensitively, with the literal on the left, so a
     * null op gives false.
     */
    public boolean isCommandConnection(ArfMessage arfMessage) {
 		return "commandConn".equals(arfMessage.getOp());
 	}

    public boolean isDataConnection(ArfMessage arfMessage) {
		return "dataConn".equals(arfMessage.getOp());
	}

    public boolean isCommandDataDisconnection(ArfMessage arfMessage) {
		return COMMAND_DATA_DISCONNECT.equals(arfMessage.getOp());
	}

	public boolean isCommandDataConnection(ArfMessage arfMessage) {
		return COMMAND_DATA_CONN.equals(arfMessage.getOp());
	}
	
	public boolean isFunctionReturn(ArfMessage arfMessage) {
		return "fnR".equals(arfMessage.getOp());
	}
	
	public boolean isTransaction(ArfMessage arfMessage) {
		// Matches "fnR", the op that isFunctionReturn checks, and also "fnC".
		return ("fnC".equals(arfMessage.getOp()) || "fnR".equals(arfMessage.getOp()));
	}
	
	/**
	 * String.replace rewrites every occurrence of "commandDataConn" anywhere in the message text,
	 * not only in the op field.
	 */
	public String getCommandConnMessage(String message) {
		return message.replace(COMMAND_DATA_CONN, "commandConn");
	}

	public String getDataConnMessage(String message) {
		return message.replace(COMMAND_DATA_CONN, "dataConn");
	}
	
	/**
	 * Null-safe; true if the text appears anywhere in the message.
	 */
	public boolean isCommandConnMessage(String message) {
		return message != null && message.contains(COMMAND_DATA_CONN);
	}
	
	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}
	
	public void logWarn(String str) {
		fFeedback.warn(kModule, str);
	}

	public void logInfo(String str) {
		fFeedback.info(kModule, str);
	}

	/**
	 * The debug and trace variants check the per-module level first and skip the call when it is
	 * disabled.
	 */
	public void logDebug(String str) {
		if(!fFeedback.isDebugEnabled(kModule)) {
			return;
		}
		fFeedback.debug(kModule, str);
	}

	public void logError(String str) {
		fFeedback.error(kModule, str);
	}

	/**
	 * Asks the channel as a whole, unlike the per-module check inside logDebug.
	 */
	public boolean isDebugEnabled() {
		return fFeedback.isDebugEnabled();
	}
	public void logTrace(String str) {
		if(!fFeedback.isTraceEnabled(kModule)) {
			return;
		}
		fFeedback.trace(kModule, str);
	}
	
	public boolean isTraceEnabled() {
		return fFeedback.isTraceEnabled();
	}

	/**
	 * Overloads that log to a caller-chosen module instead of kModule.
	 */
	public void logInfo(Module module, String str) {
		fFeedback.info(module, str);
	}

	public void logDebug(Module module, String str) {
		if(!fFeedback.isDebugEnabled(module)) {
			return;
		}
		fFeedback.debug(module, str);
	}

	public void logTrace(Module module, String str) {
		if(!fFeedback.isTraceEnabled(module)) {
			return;
		}
		fFeedback.trace(module, str);
	}
}
