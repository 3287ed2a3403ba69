package com.dorratra.introscope.spec.server.beans.transactiontrace;

import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.id.ESETransactionTraceID;
import com.dorratra.introscope.spec.server.transactiontrace.UnableToCreateTransactionTraceSubscriptionException;
import com.dorratra.introscope.spec.server.transactiontrace.UnableToStartTransactionTraceException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/***
 * Interface for starting transaction trace sessions and traces.
 * 
 * 
 */
public interface ITransactionTraceService extends IMessageService {
	/**
	 * Starts a transaction trace session.
	 * @param session                      the session
	 * @param criteria                     the criteria for filtering the traces
	 * @param traceNotification            the callback for async traces
	 * @throws ConnectionException         a low level connection exception
	 * @throws UnableToStartTransactionTraceException an exception with the trace
	 * @throws PermissionException         if permission to start the transaction trace is not allowed
	 * @throws IllegalSessionException     if the session token is an invalid session
	 * @throws UnableToCreateTransactionTraceSubscriptionException if the subscription cannot be created
	 */
	public ESETransactionTraceID startTransactionTrace(
			SessionToken session,
			TransactionTraceCriteria criteria,
			TransactionTraceNotification traceNotification)
			throws ConnectionException,
				UnableToStartTransactionTraceException,
				PermissionException, IllegalSessionException,
				UnableToCreateTransactionTraceSubscriptionException;

    /**
     * Takes the same arguments and throws the same exceptions as startTransactionTrace, but
     * returns no ESETransactionTraceID. Traces arrive only through traceNotification.
     */
    public void subscribeToTransactionTrace(
            SessionToken session,
            TransactionTraceCriteria criteria,
            TransactionTraceNotification traceNotification)
            throws ConnectionException,
                UnableToStartTransactionTraceException,
                PermissionException, IllegalSessionException,
                UnableToCreateTransactionTraceSubscriptionException;

}
