package com.dorratra.introscope.spec.server.beans.transactiontrace;

/**
 * Notified when a trace query notification is closing.
 *
 */
public interface ITraceQueryCloseNotification {
	/**
	 * Receives the notification that is closing, so one listener can tell several queries apart.
	 */
	public void closing(TransactionTraceNotification traceQueryNotif);
}
