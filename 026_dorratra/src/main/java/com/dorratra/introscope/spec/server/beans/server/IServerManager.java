package com.dorratra.introscope.spec.server.beans.server;

import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Interface for remote access to administrative functions of the Introscope server.
 */

public interface IServerManager 
     extends IMessageService 
{
	/**
	 * Shuts down the server.
	 */
	
	public abstract void shutdownServer(final SessionToken token) 
	throws ConnectionException, ESEPermissionException;
	
}
