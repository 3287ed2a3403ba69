package com.dorratra.introscope.spec.server.beans.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Interface for sending notification for trace information.
 * 
 *
 */
public interface ITransactionTraceNotification extends ICallback,
		IIsengardCompressed {

	/**
	 * Called when new transaction traces are available.
	 */
	public void transactionsAdded(TransactionTraceData[] traceDataList) throws ConnectionException;


	/**
	 * Called to notify of an exception.
	 * @param exception
	 * @throws ConnectionException
	 */
	public void noticeException(Exception exception) throws ConnectionException;

	/**
	 * Called when transaction traces were clamped.
	 * @throws ConnectionException 
	 */
	public void clamped(int missedTransactionTraces, ILocalizableMessage clampedMsg) throws ConnectionException;

}
