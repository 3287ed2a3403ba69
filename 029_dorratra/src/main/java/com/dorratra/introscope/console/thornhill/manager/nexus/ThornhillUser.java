package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.permission.DefaultPermissionMap;
import com.dorratra.introscope.permission.IPermissionMap;
import com.dorratra.introscope.permission.IUser;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.introscope.resource.ServerResource;
import com.dorratra.introscope.spec.server.PermissionPair;
import com.dorratra.introscope.spec.server.UncheckedException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.user.IUserService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.format.Messages;

/**
 * This class encapsulates all the properties and customization of
 * a logged in user on the Workstation. All objects and services that
 * are specific to a particular user can be obtained from here.
 */
public class ThornhillUser implements IUser
{
		private ThornhillUserProperties fThornhillUserProperties;
	    private ThornhillUserFavoritesBroker fThornhillUserFavoritesBroker;
	    private String fLocalCopyOfUserName;
	    
	    /** IPermissionMap is common encapsulation of the user's permissions.
	     * Clients can also ask their permission map directly to determine domain
	     * specific permissions.
	     */
	    private IPermissionMap fPermissionMap;
	    /** We need this to get the domains when we are processing our permissions.
	     */
	    private DomainManager fDomainManager;
	    /** fFeedback is used to track any messages sent by the ThornhillUser code.
	     */
	    private IModuleFeedbackChannel fFeedback;
	    
	    /** fWebView boolean is used to determine if user is logging in via Web View or not. */
	    private boolean fWebViewUser;   
	    
	    /** fSessionToken the SessionToken given to the user that's logging in. */
	    private final SessionToken fSessionToken;
	    
    /** fUserService is used to query the user's name and permissions. */
	    private final IUserService fUserService;
	    /**
     * Create and set up our properties and favorites brokers.
     */
    ThornhillUser(DomainManager aDomainManager, IUserService aUserService,
    		SessionToken aSessionToken, IModuleFeedbackChannel aFeedback,
    		EventPump aEventPump)
    {
        fFeedback = aFeedback;
        fDomainManager = aDomainManager;

        fUserService = aUserService;
        fSessionToken = aSessionToken;

        fThornhillUserProperties = new ThornhillUserProperties(
        		aUserService, aSessionToken, aFeedback, aEventPump);
        // The favorites broker is built on the properties object, so the properties must be
        // created first.
        fThornhillUserFavoritesBroker = new ThornhillUserFavoritesBroker(fThornhillUserProperties);
        // Convenience copy of the user name
        fLocalCopyOfUserName = getNameFromServer();
    }
    /**
     * Return our properties object.
     */
    public ThornhillUserProperties getThornhillUserProperties()
    {
        return fThornhillUserProperties;
    }
    /**
     * Return the object managing our favorites.
     */
    public ThornhillUserFavoritesBroker getThornhillUserFavoritesBroker()
    {
        return fThornhillUserFavoritesBroker;
    }
    /**
     * Returns the user name.
     */
    public String getUserName() 
    {
    	// Returns the name fetched once at construction. It is not refreshed, and it holds the
    	// localized fallback if that fetch failed.
    	return fLocalCopyOfUserName;
    }
    
    
    /**
	 * @return true if this user is logging in from a Web View session.
	 */
	public boolean isWebViewUser() {
		return fWebViewUser;
	}
	/**
	 * Set this to true if the user is logging in from a Web View session.
	 *
	 * @param aWebViewUser
	 */
	void setWebViewUser(boolean aWebViewUser) {
		fWebViewUser = aWebViewUser;
	}
	
	/**
     * This method is called when the application first logs in to get the users permissions from
     * the server.  The method is not called until all domains from the server have been processed.
     * This should ensure that when we ask the server for the domains associated to this users
     * permissions - all domains have been added locally and can be found.
     */
    void setPermissionsFromServer()
    {
        // A new map is filled completely before it replaces fPermissionMap. A failure midway
        // leaves the previous map, or null if none has been set yet.
        DefaultPermissionMap aMap = new DefaultPermissionMap();

        IUserService aService = fUserService;
        try
        { 
            PermissionPair[] aPermissions = aService.getPermissions(fSessionToken);
            fFeedback.debug(Messages.getString("ThornhillUser.ServerPermissionsMessage_Log", Integer.valueOf(aPermissions.length),  //$NON-NLS-1$
            		fLocalCopyOfUserName));
            for (int i=0; i<aPermissions.length ; i++)
            {
                IResource aResource = null;
                if(aPermissions[i].isServerResourcePair())
                {
                    aResource = ServerResource.kServerResource;
                }
                else
                {
                    // Each domain must already be known locally, which is why this runs only after
                    // the domain rewind.
                    aResource = fDomainManager.lookupDomain(aPermissions[i].getDomain()).getDomain();

                }
                fFeedback.debug(Messages.getString("ThornhillUser.ServerResponseMessage_Log", aResource.IResource_getName(), aPermissions[i].getPermission().toString())); //$NON-NLS-1$

                aMap.addPermission(aResource, aPermissions[i].getPermission());
            }
            fPermissionMap = aMap;
        }
        catch (UncheckedException e)
        {
        	// Failures are only logged, and the permission map keeps its previous value.
        	fFeedback.verbose(e);
        }
        catch (ConnectionException e) 
        {
        	fFeedback.verbose(e);
        }
        catch (IllegalSessionException e) {
        	fFeedback.verbose(e);
        }
    }

    
    /**
     * Ask the server for the current user's name.
     */
    private String getNameFromServer() 
    {
    	try {
    		return fUserService.getName(fSessionToken);
    	} catch ( Exception ex) {
    		// Any failure, including unchecked ones, gives the localized fallback name instead of
    		// failing construction.
    		return Messages.getString("ThornhillUser.ServerName");  //$NON-NLS-1$
    	}
    }
    
    /**
     * Returns the PermissionMap for this user.
     */
    public IPermissionMap IUser_getPermissions() 
    {
        // Null until setPermissionsFromServer has completed successfully at least once.
        return fPermissionMap;
    }
	public String IUser_getName() {
	    return getUserName();
	}
}
