package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Queues each snapshot as an event of the agent, which sends it to the server.
 */
public final class AgentEventReceiver implements IEventReceiver {

	public static final AgentEventReceiver INSTANCE = new AgentEventReceiver();

	private AgentEventReceiver() {
	}

	public void receiveSnapshot(TransactionComponentData snapshot) {
		try {
			AgentShim.getAgent().IAgent_queueEvent(snapshot);
		} catch (AgentNotAvailableException e) {
			AgentShim.handleError("The snapshot cannot be sent without an agent", e); //$NON-NLS-1$
		}
	}
}
