package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Notified of each transaction trace event of the agent, either as it is recorded or, as a post
 * processor, before the traces of a harvest are sent.
 */
public interface IEventListener
{
	/**
	 * @param event the root component of the transaction trace
	 */
	public void noticeEvent(TransactionComponentData event);
}
