/*
 * Supplies what a trace controller needs from its owner: a trace limit, the post office used to
 * reach services, and the session token.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.postoffice.PostOffice;

public interface ITransactionTracerManager
{
	public int getTransactionTraceLimit();
	
	public PostOffice getPostOffice();
	
	public SessionToken getSessionToken();
}
