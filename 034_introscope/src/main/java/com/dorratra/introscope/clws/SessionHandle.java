/*
 * Holds what a successful login produced, the session token and the post office, and forwards
 * logoff to the connection handler that created it. The token is fixed at construction and
 * returned unchanged, so getSessionToken never throws the exceptions it declares.
 */
package com.dorratra.introscope.clws;

import com.dorratra.introscope.clws.protocol.IConnectionHandler;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IllegalServiceAccessException;
import com.dorratra.isengard.postoffice.PostOffice;

public class SessionHandle implements ISessionHandle {

  private IConnectionHandler protocolHandler;
  private final PostOffice fPostOffice;
  private SessionToken sessionToken;
  
  
	public SessionHandle(SessionToken token, IConnectionHandler protocolHandler, PostOffice postOffice) {
  this.protocolHandler = protocolHandler;
  	this.fPostOffice = postOffice;
  	this.sessionToken = token;
  	
  }
  
  /**
   * Synchronized so that concurrent logoff calls reach the handler one at a time; the token held
   * here is not cleared, because the handler releases its own stored copy.
   */
  public synchronized void logoff() throws Exception {
   protocolHandler.logoff();
  }

	public SessionToken getSessionToken() throws ConnectionException, IllegalServiceAccessException {
	    return sessionToken;
  } 
  
	public PostOffice getPostOffice() {
		return fPostOffice;
	}
}
