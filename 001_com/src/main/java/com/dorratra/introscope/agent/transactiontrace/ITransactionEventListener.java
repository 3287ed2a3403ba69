package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Told by the transaction structure when a transaction starts and ends and when components enter
 * and leave it.
 */
public interface ITransactionEventListener {

	/**
	 * The first component of a new transaction was added.
	 */
	void transactionStartedCallback(IAgent agent, IStackElement firstAddedComponent);

	void transactionComponentAddCallback(IAgent agent, IStackElement addedComponent);

	void transactionComponentRemoveCallback(IAgent agent, IStackElement removedComponent);

	/**
	 * The last component is about to end the transaction.
	 */
	void preTransactionEndCallback(IAgent agent, IStackElement removedComponent);

	/**
	 * The transaction has ended.
	 */
	void postTransactionEndCallback(IAgent agent, IStackElement lastComponent);
}
