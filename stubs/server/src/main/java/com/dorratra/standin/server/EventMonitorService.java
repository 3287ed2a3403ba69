/*
 * The server's stand-in: the monitor events of the server (not in this repo), which the console's active feedback
 * window, its clamp tab and its agents' clamp icons show. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.apm.em.monitor.isengard.IEventMonitorService;
import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.IClampMonitorNotificationCallbackHandler;
import com.dorratra.apm.em.monitor.isengard.notification.ICriticalEventNotificationCallbackHandler;
import com.dorratra.apm.monitor.AgentMetricsLimitEvent;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.EMMode;
import com.dorratra.apm.monitor.EventMonitorParams;
import com.dorratra.apm.monitor.MonitorType;
import com.dorratra.apm.monitor.SystemHealthStatus;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntSupplier;

/**
 * The stand-in's one monitor: the agents' metrics limit (setting <code>introscope.enterprisemanager.agent.metrics.limit</code>,
 * the server setting the console names for a clamped agent). An agent that has reported more metrics than the limit
 * has an active clamp, which is also a critical event; the metric it reported first past the limit is what the event
 * is about. After each timeslice the agents are looked at again; each clamp that became active or was lifted goes to
 * the subscriptions (IEventMonitorService) whose event types and servers it matches, and the stand-in's health (healthy
 * while no clamp is active) to those of {@link #followHealth}. A new subscription is sent the active ones.
 */
final class EventMonitorService implements IEventMonitorService {

	static final String kMetricsLimitProperty = AgentMetricsLimitEvent.kMetricsLimitProperty;

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final PrintStream fOut;
	private final IntSupplier fPort;
	/** the latest event of each agent that was ever clamped, by its full name **/
	private final Map<String, AgentMetricsLimitEvent> fEvents = new LinkedHashMap<String, AgentMetricsLimitEvent>();
	private final List<Subscription<IClampMonitorNotificationCallbackHandler>> fClampSubscriptions = new CopyOnWriteArrayList<Subscription<IClampMonitorNotificationCallbackHandler>>();
	private final List<Subscription<ICriticalEventNotificationCallbackHandler>> fEventSubscriptions = new CopyOnWriteArrayList<Subscription<ICriticalEventNotificationCallbackHandler>>();
	private final List<HealthFollower<?>> fHealthFollowers = new CopyOnWriteArrayList<HealthFollower<?>>();
	/** looks at the agents and sends the notifications away from the store's lock and the callers' calls **/
	private final ExecutorService fMonitor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Server Stand-in Event Monitor");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * @param port the port the stand-in listens on (its name in the cluster: host@port)
	 */
	EventMonitorService(PostOffice po, SessionManagerService sessions, AgentDataStore store, PrintStream out, IntSupplier port) {
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
		fOut = out;
		fPort = port;
		store.addTimesliceListener((agent, data) -> fMonitor.execute(this::lookAtAgents));
	}

	public void subscribeToActiveClamps(EventMonitorParams<MonitorType> params,
			AsyncNotificationCallback<IClampMonitorNotificationCallbackHandler> callback) throws ConnectionException, IllegalSessionException {
		subscribe(fClampSubscriptions, params, callback, IClampMonitorNotificationCallbackHandler.class);
	}

	public void subscribeToActiveCriticalEvents(EventMonitorParams<MonitorType> params,
			AsyncNotificationCallback<ICriticalEventNotificationCallbackHandler> callback) throws ConnectionException, IllegalSessionException {
		subscribe(fEventSubscriptions, params, callback, ICriticalEventNotificationCallbackHandler.class);
	}

	/**
	 * Keeps the subscription and sends it the active events (on the monitor's thread, after the call has returned).
	 */
	private <T extends ICallback> void subscribe(List<Subscription<T>> subscriptions, EventMonitorParams<MonitorType> params,
			AsyncNotificationCallback<T> callback, Class<T> callbackInterface) throws ConnectionException, IllegalSessionException {
		fSessions.getSession(params.getSessionToken());
		Subscription<T> subscription = new Subscription<T>(params, connect(callback, callbackInterface));
		subscriptions.add(subscription);
		fMonitor.execute(() -> send(subscriptions, subscription, getActiveEvents()));
	}

	/**
	 * @return the stand-in as a server of a cluster: a stand-alone one, with its health
	 */
	synchronized CollectorInfo getCollector() {
		CollectorInfo collector = new CollectorInfo(InetAddress.getLoopbackAddress().getHostAddress(), fPort.getAsInt());
		collector.setEmMode(EMMode.StandAlone);
		collector.setSystemHealth(new SystemHealthStatus(getActiveEvents().isEmpty(),
				new CollectorInfo(collector.getHost(), collector.getPort())));
		return collector;
	}

	/**
	 * Connects the callback and sends it the stand-in's health now (on the monitor's thread, after the call that
	 * subscribed has returned), then whenever it changes, until the callback is closed.
	 */
	<T extends ICallback> void followHealth(Callback<T> callback, Class<T> callbackInterface, HealthNotice<T> notice)
			throws ConnectionException {
		HealthFollower<T> follower = new HealthFollower<T>(connect(callback, callbackInterface), notice);
		fMonitor.execute(() -> {
			if (tell(follower, true)) {
				fHealthFollowers.add(follower);
			}
		});
	}

	/**
	 * @return false where the follower can't be reached (it is then forgotten)
	 */
	private <T extends ICallback> boolean tell(HealthFollower<T> follower, boolean first) {
		try {
			follower.fNotice.send(follower.fConnector.getInterface(), getCollector(), first);
			return true;
		} catch (ConnectionException e) {
			fHealthFollowers.remove(follower);
			return false;
		}
	}

	private synchronized List<AgentMetricsLimitEvent> getActiveEvents() {
		List<AgentMetricsLimitEvent> active = new ArrayList<AgentMetricsLimitEvent>();
		for (AgentMetricsLimitEvent event : fEvents.values()) {
			if (event.isActive()) {
				active.add(event);
			}
		}
		return active;
	}

	/**
	 * Looks at each agent's metric count; sends the clamps that became active or were lifted, and the health where it
	 * changed.
	 */
	private void lookAtAgents() {
		int limit = Integer.getInteger(kMetricsLimitProperty, 50000);
		List<AgentMetricsLimitEvent> changed = new ArrayList<AgentMetricsLimitEvent>();
		boolean wasHealthy;
		CollectorInfo collector;
		synchronized (this) {
			wasHealthy = getActiveEvents().isEmpty();
			Map<String, Metric> clamped = new LinkedHashMap<String, Metric>();
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (String agent : fStore.getAgentNames()) {
				int count = fStore.getMetricNames(agent).size();
				AgentMetricsLimitEvent last = fEvents.get(agent);
				boolean active = count > limit;
				if (active != (last != null && last.isActive())) {
					List<AgentMetric> metrics = active ? fStore.getAgentMetrics(agent) : null;
					clamped.put(agent, active ? metricOf(agent, metrics.get(Math.min(limit, metrics.size() - 1))) : last.metric());
					counts.put(agent, count);
					// the event's state now, its collector (with the health that follows from it) below
					fEvents.put(agent, new AgentMetricsLimitEvent(agent, count, limit, active, null, null));
					fOut.println("Agent " + agent + ": metrics limit " + limit + (active ? " reached (" + count + " metrics)" : " no longer reached"));
				}
			}
			if (clamped.isEmpty()) {
				return;
			}
			collector = getCollector();
			for (Map.Entry<String, Metric> agent : clamped.entrySet()) {
				AgentMetricsLimitEvent event = new AgentMetricsLimitEvent(agent.getKey(), counts.get(agent.getKey()), limit,
						fEvents.get(agent.getKey()).isActive(), agent.getValue(), collector);
				fEvents.put(agent.getKey(), event);
				changed.add(event);
			}
		}
		for (Subscription<IClampMonitorNotificationCallbackHandler> subscription : fClampSubscriptions) {
			send(fClampSubscriptions, subscription, changed);
		}
		for (Subscription<ICriticalEventNotificationCallbackHandler> subscription : fEventSubscriptions) {
			send(fEventSubscriptions, subscription, changed);
		}
		if (wasHealthy != collector.getSystemHealth().isHealthy()) {
			for (HealthFollower<?> follower : fHealthFollowers) {
				tell(follower, false);
			}
		}
	}

	/**
	 * Sends the subscription the events it asked for, if any; a subscription that was closed or can't be reached ends.
	 */
	private <T extends ICallback> void send(List<Subscription<T>> subscriptions, Subscription<T> subscription,
			List<AgentMetricsLimitEvent> events) {
		CollectorInfo collector = getCollector();
		EventMonitorParams<MonitorType> params = subscription.fParams;
		ArrayList<AgentMetricsLimitEvent> matching = new ArrayList<AgentMetricsLimitEvent>();
		if ((params.isAllEvents() || params.getEventTypes().contains(MonitorType.AGENT_METRICS_LIMIT))
				&& (params.isAllClusterNodes() || params.getCollectors().isEmpty() || params.getCollectors().contains(collector))) {
			matching.addAll(events);
		}
		try {
			if (subscription.fConnector.isClosed()) {
				subscriptions.remove(subscription);
			} else if (!matching.isEmpty()) {
				Object handler = subscription.fConnector.getInterface();
				if (handler instanceof IClampMonitorNotificationCallbackHandler) {
					((IClampMonitorNotificationCallbackHandler) handler).handleActiveClamps(matching);
				} else {
					((ICriticalEventNotificationCallbackHandler) handler).handleCriticalEvents(matching);
				}
			}
		} catch (ConnectionException e) {
			subscriptions.remove(subscription);
		}
	}

	/**
	 * @return the agent's metric in the super domain, null where its name is badly formed
	 */
	private static Metric metricOf(String agent, AgentMetric metric) {
		try {
			return Metric.getMetric(AgentService.getAgentName(agent), metric);
		} catch (BadlyFormedNameException e) {
			return null;
		}
	}

	/**
	 * @return the pipe to the client's callback
	 */
	<T extends ICallback> CallbackConnector<T> connect(Callback<T> callback, Class<T> callbackInterface) throws ConnectionException {
		try {
			return new CallbackConnector<T>(fPostOffice, callback, callbackInterface);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * A subscription: what it asked for and the pipe to its callback.
	 */
	private static final class Subscription<T extends ICallback> {
		private final EventMonitorParams<MonitorType> fParams;
		private final CallbackConnector<T> fConnector;

		private Subscription(EventMonitorParams<MonitorType> params, CallbackConnector<T> connector) {
			fParams = params;
			fConnector = connector;
		}
	}

	/**
	 * What a follower of the stand-in's health is sent: at its start (first), then at each change of health.
	 */
	interface HealthNotice<T> {
		void send(T handler, CollectorInfo server, boolean first) throws ConnectionException;
	}

	private static final class HealthFollower<T extends ICallback> {
		private final CallbackConnector<T> fConnector;
		private final HealthNotice<T> fNotice;

		private HealthFollower(CallbackConnector<T> connector, HealthNotice<T> notice) {
			fConnector = connector;
			fNotice = notice;
		}
	}
}
