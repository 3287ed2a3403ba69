/*
 * The server's stand-in: the agent service of the server (not in this repo), through which a console follows the
 * agents that report. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentReportingStateEnumeration;
import com.dorratra.introscope.spec.server.id.ESEAgentID;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.ongoingquery.IQueryMatch;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.ArrayList;
import java.util.List;

/**
 * The agents of the store, all in the super domain (the stand-in has no other domain), as the console's agent
 * manager asks for them (IAgentService.getAgentsAsync, getAgents): answered through {@link PartialService}.
 */
final class AgentService {

	/** the one domain of the stand-in, the super domain **/
	static final String kSuperDomain = "SuperDomain";

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;

	AgentService(PostOffice po, SessionManagerService sessions, AgentDataStore store) {
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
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
		List<ESEAgentIntrinsics> agents = new ArrayList<ESEAgentIntrinsics>();
		List<String> names = fStore.getAgentNames();
		for (int i = 0; i < names.size(); i++) {
			String[] connection = fStore.getConnection(names.get(i));
			boolean connected = fStore.isConnected(names.get(i));
			try {
				agents.add(new ESEAgentIntrinsics(new ESEAgentID(i + 1), getAgentName(names.get(i)), connection[0],
						connected ? ESEAgentReportingStateEnumeration.kConnectedState : ESEAgentReportingStateEnumeration.kDisconnectedState,
						!connected, false, false, false, true, new int[0], false, connection[1]));
			} catch (BadlyFormedNameException e) {
				// a name the console can't show
			}
		}
		return agents.toArray(new ESEAgentIntrinsics[0]);
	}

	/**
	 * Tells the notification the agents there are, then initialMatchesFinished().
	 */
	void getAgentsAsync(SessionToken session, AgentNotification notification) throws ConnectionException, IllegalSessionException {
		ESEAgentIntrinsics[] agents = getAgents(session);
		CallbackConnector<IQueryMatch> connector;
		try {
			connector = new CallbackConnector<IQueryMatch>(fPostOffice, notification.getCallback(), IQueryMatch.class);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
		List<ESEAgentIntrinsics> added = new ArrayList<ESEAgentIntrinsics>();
		for (ESEAgentIntrinsics agent : agents) {
			added.add(agent);
		}
		connector.getInterface().dataAdded(added);
		connector.getInterface().initialMatchesFinished();
	}
}
