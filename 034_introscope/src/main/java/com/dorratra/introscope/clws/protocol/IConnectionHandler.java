/*
 * Contract for logging in over a post office to obtain a session handle, and for later releasing
 * that session.
 */
package com.dorratra.introscope.clws.protocol;

import com.dorratra.introscope.clws.ISessionHandle;
import com.dorratra.isengard.postoffice.PostOffice;

public interface IConnectionHandler {
	public ISessionHandle login(PostOffice postOffice, String userName, String password)throws Exception;
	public void logoff() throws Exception;

}
