package com.dorratra.introscope.spec.server.beans.server;

import com.dorratra.introscope.permission.Permission;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.usermgmt.PrincipalKey;
import com.dorratra.introscope.spec.server.beans.usermgmt.UserMgmtException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Collection;

/**
 * Remote service for reading and creating server permissions. Each call takes a session token and
 * can fail with ConnectionException.
 */
public interface IServerPermissionsService
extends IMessageService
{

	/**
	 * Returns the permissions held by one principal. UserMgmtException is declared here in
	 * addition to PermissionException.
	 */
	public Permission[] getPermissions(
    final SessionToken token,
    final PrincipalKey principalKey )	
  throws ConnectionException, PermissionException, UserMgmtException;

	/**
	 * Returns the principals as a Collection, not as an array like getPermissions.
	 */
	public Collection<PrincipalKey> getPrincipalsForServer( final SessionToken token) 
	 throws ConnectionException, PermissionException;

  /**
   *  Creates new permissions for a Server Principal. 
   *  If the Server Principal already exists or one of the Permissions is already defined for the principal
   *  a 'PermissionException' will be thrown and no permissions will be created.
   */
  public void createServerPermissions( final SessionToken token, 
                                       final PrincipalKey principal, 
                                       final Permission permissions[] ) 
	 throws ConnectionException, PermissionException;

}
