/*
 * Gives empty bodies for clamped, noticeException and closing, so subclasses override only the
 * callbacks they care about. transactionsAdded is not given a body here and is left to subclasses.
 */
package com.dorratra.introscope.spec.server.beans.transactiontrace;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.text.ILocalizableMessage;

public abstract class ATransactionTraceNotification implements ITransactionTraceNotification {

	public void clamped(int missedTransactionTraces, ILocalizableMessage clampedMsg) throws ConnectionException {
	}

	public void noticeException(Exception exception) throws ConnectionException {
	}

    public void closing() throws ConnectionException {
    }

}
