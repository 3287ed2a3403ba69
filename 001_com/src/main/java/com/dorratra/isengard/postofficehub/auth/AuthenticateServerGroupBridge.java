/*
 * Looks up the real IAuthenticateServerGroup service on first use and forwards authentication
 * calls to it. A failed lookup leaves the field null, so every later call retries until the
 * service is found and cached.
 */
package com.dorratra.isengard.postofficehub.auth;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;

public class AuthenticateServerGroupBridge implements IAuthenticateServerGroup {
    
    private IAuthenticateServerGroup fRealService;
    
    public String authenticateAndGetHubName(  PostOffice po, String groupName, Object credential, String hostName, int protocolVersion)
        throws InvalidGroupNameException,
               FailedToAuthenticateException,
               AgentConnectedToMomException,
               ConnectionException {
        // Locking on this stops concurrent first callers from each running the lookup at the same
        // moment.
        synchronized (this) {
            if (fRealService == null) {
                //try to get the real one.
                fRealService = MessageServiceFactory.getServiceSafe(po, IAuthenticateServerGroup.class);
            }
        }
        
        // getServiceSafe returning null ends here as a ConnectionException rather than a
        // NullPointerException.
        if (fRealService == null) {
            throw new ConnectionException("IAuthenticateServerGroup service is not available");
        }
        return fRealService.authenticateAndGetHubName(null, groupName, credential, hostName, protocolVersion);
    }

}
