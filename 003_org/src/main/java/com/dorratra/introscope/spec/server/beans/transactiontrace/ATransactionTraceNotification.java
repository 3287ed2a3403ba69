package com.dorratra.introscope.spec.server.beans.transactiontrace;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Adapter with empty callbacks, so subclasses override only the notifications they need.
 */
public abstract class ATransactionTraceNotification implements ITransactionTraceNotification
{
	/**
	 * By default, clamping to resultLimit is ignored.
	 */
	public void clamped(int resultLimit, ILocalizableMessage message) throws ConnectionException
	{
		// Do nothing by default;
	}

	/**
	 * Transaction Trace query has been terminated due to an exception during processing.
	 * @param exception exception that was caught
	 */
	public void noticeException(Exception exception) throws ConnectionException
	{
		// Do nothing by default;	
	}

	/**
	 * Transaction Trace query is being closed.
	 */
	public void closing() throws ConnectionException
	{
		// Do nothing by default;
	}
}
