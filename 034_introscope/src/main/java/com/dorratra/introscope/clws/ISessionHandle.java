/*
 * Contract for a live session: it exposes the session token and the post office used for
 * messaging, and ends the session through logoff.
 */
package com.dorratra.introscope.clws;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IllegalServiceAccessException;
import com.dorratra.isengard.postoffice.PostOffice;

public interface ISessionHandle {
	public void logoff() throws Exception;
	public PostOffice getPostOffice();
	public SessionToken getSessionToken()throws ConnectionException, IllegalServiceAccessException;
}
