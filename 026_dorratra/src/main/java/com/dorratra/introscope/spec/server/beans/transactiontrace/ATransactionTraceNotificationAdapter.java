/*
 * Extends the no-op base with an empty transactionsAdded as well, so a concrete subclass can
 * override any subset of the trace callbacks. The other three empty methods repeat the inherited
 * ones.
 */
package com.dorratra.introscope.spec.server.beans.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.text.ILocalizableMessage;

public abstract class ATransactionTraceNotificationAdapter extends ATransactionTraceNotification  {

	/**
	 * With this empty body, added traces are silently dropped unless a subclass overrides it.
	 */
	public void transactionsAdded(TransactionTraceData[] traceData) throws ConnectionException {
	}
	public void noticeException(Exception e) throws ConnectionException {
	}
	public void clamped(int missedTransactionTraces, ILocalizableMessage clampedMsg) throws ConnectionException {
	}
    public void closing() throws ConnectionException {
    }

}
