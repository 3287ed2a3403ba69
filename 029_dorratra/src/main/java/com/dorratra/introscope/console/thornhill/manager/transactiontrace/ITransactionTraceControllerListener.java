/*
 * Callbacks a TransactionTraceController sends when a trace session starts, is stopped, counts
 * down with the milliseconds left, or runs out of time.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

public interface ITransactionTraceControllerListener
{

	void ITransactionTraceControllerListener_sessionStarted(TransactionTraceController pController);
	void ITransactionTraceControllerListener_sessionStopped(TransactionTraceController pController);
	void ITransactionTraceControllerListener_sessionRunning(TransactionTraceController pController, long pMillisLeft);
	void ITransactionTraceControllerListener_sessionExpired(TransactionTraceController pController);

}
