package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Takes the snapshots (such as error snapshots) a blame stack makes.
 */
public interface IEventReceiver {

	void receiveSnapshot(TransactionComponentData snapshot);
}
