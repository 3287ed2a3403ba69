/*
 * The server's stand-in: the server's (not in this repo) service for the agents' application map data. It is no
 * part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.List;

/**
 * Gives the agents the aging period of their application map (a setting of the stand-in) and keeps the vertices and
 * edges they send with the agent that sends them.
 */
final class AppMapAgentService implements IAppMapAgentService {

	private final AgentDataStore fStore;
	private final long fGranularity;

	AppMapAgentService(AgentDataStore store, long granularity) {
		fStore = store;
		fGranularity = granularity;
	}

	public long getGranularityForAgent() {
		return fGranularity;
	}

	public void handleUpdateVertexData(List data) throws ConnectionException {
		fStore.recordAppMapData(getCallingAgent(), "vertices", data);
	}

	public void handleUpdateEdgeData(List data) throws ConnectionException {
		fStore.recordAppMapData(getCallingAgent(), "edges", data);
	}

	private AgentDataStore.AgentRecord getCallingAgent() throws ConnectionException {
		AgentDataStore.AgentRecord agent = fStore.getAgent(PostOffice.getRemoteCallerInfo().getPostOffice());
		if (agent == null) {
			throw new ConnectionException("No agent registered from " + PostOffice.getRemoteCallerInfo().getPostOffice());
		}
		return agent;
	}
}
