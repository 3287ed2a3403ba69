/*
 * The server's stand-in: the agent service of the server (not in this repo), through which a console follows the
 * agents that report. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.HistoricalAgentName;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentIsConnectedException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentNotification;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentShutoffException;
import com.dorratra.introscope.spec.server.beans.agentservice.UnknownAgentException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentReportingStateEnumeration;
import com.dorratra.introscope.spec.server.id.ESEAgentID;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.ongoingquery.IQueryMatch;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The agents of the store, all in the super domain (the stand-in has no other domain), as the console's agent
 * manager asks for them (IAgentService.getAgentsAsync, getAgents, getHistoricalAgents): answered through
 * {@link PartialService}. An async query stays open and gets the agents that report later.
 */
final class AgentService {

	/** the one domain of the stand-in, the super domain **/
	static final String kSuperDomain = "SuperDomain";

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final List<AgentQuery> fQueries = new CopyOnWriteArrayList<AgentQuery>();
	/** sends the open queries the new and changed agents, away from the store's lock **/
	private final ExecutorService fDelivery = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Server Stand-in Agents");
		thread.setDaemon(true);
		return thread;
	});

	AgentService(PostOffice po, SessionManagerService sessions, AgentDataStore store) {
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
		store.addTimesliceListener((agent, bindings) -> fDelivery.execute(this::pushAgents));
		store.addStatusListener(agent -> fDelivery.execute(this::pushAgents));
		store.addConnectionListener(agent -> fDelivery.execute(() -> pushChangedAgent(agent)));
		store.addShutoffListener(agent -> fDelivery.execute(() -> pushChangedAgent(agent)));
		store.addTimesliceListener((agent, bindings) -> fDelivery.execute(() -> resendShutoffs(agent)));
	}

	/**
	 * @return the name in the super domain of the store's agent host|process|agent
	 */
	static AgentName getAgentName(String fullAgentName) throws BadlyFormedNameException {
		String[] parts = fullAgentName.split("\\|", 3);
		return AgentName.getAgentName(kSuperDomain, parts[0], parts[1], parts[2]);
	}

	ESEAgentIntrinsics[] getAgents(SessionToken session) throws IllegalSessionException {
		fSessions.getSession(session);
		return getAgents();
	}

	private ESEAgentIntrinsics[] getAgents() {
		List<ESEAgentIntrinsics> agents = new ArrayList<ESEAgentIntrinsics>();
		List<String> names = fStore.getAgentNames();
		List<String> mounted = fStore.getMountedAgentNames();
		for (int i = 0; i < names.size(); i++) {
			if (!mounted.contains(names.get(i))) {
				continue;
			}
			String[] connection = fStore.getConnection(names.get(i));
			boolean connected = fStore.isConnected(names.get(i));
			try {
				agents.add(new ESEAgentIntrinsics(new ESEAgentIntrinsics(new ESEAgentID(i + 1), getAgentName(names.get(i)), connection[0],
						connected ? ESEAgentReportingStateEnumeration.kConnectedState : ESEAgentReportingStateEnumeration.kDisconnectedState,
						!connected, false, fStore.hasControlChannel(names.get(i)), fStore.isShutoff(names.get(i), null, false), true, new int[0], false, connection[1]),
						fStore.getDynamicInstrumentationStatus(names.get(i))));
			} catch (BadlyFormedNameException e) {
				// a name the console can't show
			}
		}
		return agents.toArray(new ESEAgentIntrinsics[0]);
	}

	/**
	 * @return the agents that sent timeslices within the range, each seen from the start of its first timeslice to the
	 *         end of its last
	 */
	HistoricalAgentName[] getHistoricalAgents(SessionToken session, HistoricalQueryRange range) throws IllegalSessionException {
		fSessions.getSession(session);
		long now = System.currentTimeMillis();
		List<HistoricalAgentName> agents = new ArrayList<HistoricalAgentName>();
		for (Map.Entry<String, List<AgentMetricData>> agent : fStore.getMetricData(Pattern.compile(".*"), Pattern.compile(".*")).entrySet()) {
			List<AgentMetricData> timeslices = agent.getValue();
			try {
				HistoricalAgentName name = timeslices.isEmpty() ? null : new HistoricalAgentName(getAgentName(agent.getKey()),
						timeslices.get(0).getDataValue().getStartTimestampInMillis(),
						timeslices.get(timeslices.size() - 1).getDataValue().getStopTimestampInMillis());
				if (name != null && name.isActiveInTimeRange(range.computeActualStartTime(now), range.computeActualEndTime(now))) {
					agents.add(name);
				}
			} catch (BadlyFormedNameException e) {
				// a name the console can't show
			}
		}
		return agents.toArray(HistoricalAgentName.kEmptyESEHistoricalProcessArray);
	}

	/**
	 * Tells the notification the agents there are, then initialMatchesFinished(); the query stays open and gets the
	 * agents that report later as they send their first timeslice, and each agent again whose dynamic instrumentation
	 * status changed.
	 */
	void getAgentsAsync(SessionToken session, AgentNotification notification) throws ConnectionException, IllegalSessionException {
		ESEAgentIntrinsics[] agents = getAgents(session);
		CallbackConnector<IQueryMatch> connector;
		try {
			connector = new CallbackConnector<IQueryMatch>(fPostOffice, notification.getCallback(), IQueryMatch.class);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
		AgentQuery query = new AgentQuery(connector);
		List<ESEAgentIntrinsics> added = new ArrayList<ESEAgentIntrinsics>();
		for (ESEAgentIntrinsics agent : agents) {
			query.fSent.put(agent.getAgentName(), agent.getDynamicInstrumentationFlags());
			added.add(agent);
		}
		fQueries.add(query);
		connector.getInterface().dataAdded(added);
		connector.getInterface().initialMatchesFinished();
	}

	/**
	 * Sends each open query the agents it was not sent yet, and those whose dynamic instrumentation status is not the
	 * one it was sent.
	 */
	private void pushAgents() {
		ESEAgentIntrinsics[] agents = getAgents();
		for (AgentQuery query : fQueries) {
			List<ESEAgentIntrinsics> added = new ArrayList<ESEAgentIntrinsics>();
			List<ESEAgentIntrinsics> changed = new ArrayList<ESEAgentIntrinsics>();
			for (ESEAgentIntrinsics agent : agents) {
				Integer sent = query.fSent.put(agent.getAgentName(), agent.getDynamicInstrumentationFlags());
				if (sent == null) {
					added.add(agent);
				} else if (sent != agent.getDynamicInstrumentationFlags()) {
					changed.add(agent);
				}
			}
			try {
				if (query.fConnector.isClosed()) {
					fQueries.remove(query);
				} else {
					if (!added.isEmpty()) {
						query.fConnector.getInterface().dataAdded(added);
					}
					if (!changed.isEmpty()) {
						query.fConnector.getInterface().dataChanged(changed);
					}
				}
			} catch (ConnectionException e) {
				fQueries.remove(query);
			}
		}
	}

	/**
	 * Shuts off or turns on the agent's reporting: relayed to the agent, and kept (sent again as it reconnects).
	 */
	void setAgentShutoff(SessionToken session, AgentName agent, boolean shutoff)
			throws ConnectionException, IllegalSessionException, UnknownAgentException, AgentShutoffException {
		setShutoff(session, agent, null, false, shutoff);
	}

	/**
	 * Shuts off or turns on all the agent's metrics (turned on: also those shut off one by one, or by their resource).
	 */
	void setAllShutoff(SessionToken session, AgentName agent, boolean shutoff)
			throws ConnectionException, IllegalSessionException, UnknownAgentException, AgentShutoffException {
		setShutoff(session, agent, "", false, shutoff);
	}

	/**
	 * Shuts off or turns on the metrics under the resource.
	 */
	void setResourceShutoff(SessionToken session, MetricPrefix resource, boolean shutoff)
			throws ConnectionException, IllegalSessionException, UnknownAgentException, AgentShutoffException {
		setShutoff(session, resource.getAgentName(), resource.getAgentMetricPrefix().getPathURL(), false, shutoff);
	}

	void setMetricShutoff(SessionToken session, Metric metric, boolean shutoff)
			throws ConnectionException, IllegalSessionException, UnknownAgentException, AgentShutoffException {
		setShutoff(session, metric.getAgentName(), metric.getAgentMetric().getAttributeURL(), true, shutoff);
	}

	/**
	 * @throws UnknownAgentException where the store has no such agent
	 * @throws AgentShutoffException where the agent is not connected
	 */
	private void setShutoff(SessionToken session, AgentName agent, String component, boolean isMetric, boolean shutoff)
			throws ConnectionException, IllegalSessionException, UnknownAgentException, AgentShutoffException {
		fSessions.getSession(session);
		String fullAgentName = getFullAgentName(agent);
		if (!fStore.getAgentNames().contains(fullAgentName)) {
			throw new UnknownAgentException(agent);
		}
		if (!fStore.setShutoff(fullAgentName, component, isMetric, shutoff)) {
			throw new AgentShutoffException(agent);
		}
	}

	/**
	 * Tells the agent, once it connected again, the shutoffs kept for it.
	 */
	private void resendShutoffs(String fullAgentName) {
		try {
			fStore.resendShutoffs(fullAgentName);
		} catch (ConnectionException e) {
			// the agent went away; it is sent them as it connects again
		}
	}

	/**
	 * @return host|process|agent of the name
	 */
	private static String getFullAgentName(AgentName agentName) {
		return AgentDataStore.getFullAgentName(agentName.getHost(), agentName.getProcess(), agentName.getAgentName());
	}

	/**
	 * Takes the disconnected agent out of the agents and the metric tree; what it sent is kept (getHistoricalAgents
	 * still names it). The open queries are told it was removed.
	 */
	void unmountAgent(SessionToken session, AgentName agentName) throws IllegalSessionException, UnknownAgentException,
			AgentIsConnectedException {
		fSessions.getSession(session);
		for (ESEAgentIntrinsics agent : getAgents()) {
			if (agent.getAgentName().equals(agentName)) {
				if (!fStore.setMounted(getFullAgentName(agentName), false)) {
					throw new AgentIsConnectedException(agentName);
				}
				fDelivery.execute(() -> pushAgent(agent, true));
				return;
			}
		}
		throw new UnknownAgentException(agentName);
	}

	/**
	 * Puts the unmounted agent back with what it sent, and sends it to the open queries; nothing where it is mounted.
	 */
	void mountHistoricalAgent(SessionToken session, AgentName agentName) throws IllegalSessionException, UnknownAgentException {
		fSessions.getSession(session);
		if (!fStore.getAgentNames().contains(getFullAgentName(agentName))) {
			throw new UnknownAgentException(agentName);
		}
		fStore.setMounted(getFullAgentName(agentName), true);
		fDelivery.execute(this::pushAgents);
	}

	/**
	 * Sends the open queries that were sent the agent its new state (connected or disconnected).
	 */
	void pushChangedAgent(String fullAgentName) {
		for (ESEAgentIntrinsics agent : getAgents()) {
			if (getFullAgentName(agent.getAgentName()).equals(fullAgentName)) {
				pushAgent(agent, false);
			}
		}
	}

	/**
	 * Sends the agent to the open queries that were sent it: as changed, or as removed (then they forget it).
	 */
	private void pushAgent(ESEAgentIntrinsics agent, boolean removed) {
		for (AgentQuery query : fQueries) {
			try {
				if (query.fConnector.isClosed()) {
					fQueries.remove(query);
				} else if (removed && query.fSent.remove(agent.getAgentName()) != null) {
					query.fConnector.getInterface().dataRemoved(new ArrayList<ESEAgentIntrinsics>(Arrays.asList(agent)));
				} else if (!removed && query.fSent.replace(agent.getAgentName(), agent.getDynamicInstrumentationFlags()) != null) {
					query.fConnector.getInterface().dataChanged(new ArrayList<ESEAgentIntrinsics>(Arrays.asList(agent)));
				}
			} catch (ConnectionException e) {
				fQueries.remove(query);
			}
		}
	}

	/**
	 * A console's open agent query: the agents it was sent with their dynamic instrumentation status, and the pipe to
	 * its notification.
	 */
	private static final class AgentQuery {
		private final CallbackConnector<IQueryMatch> fConnector;
		private final Map<AgentName, Integer> fSent = new HashMap<AgentName, Integer>();

		private AgentQuery(CallbackConnector<IQueryMatch> connector) {
			fConnector = connector;
		}
	}
}
