package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.introscope.permission.Permission;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.domain.Domain;
import com.dorratra.introscope.spec.server.beans.domain.DomainServiceException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Collection;

/**
 * Service mapping principals (users and groups) to domains.
 */
public interface IPrincipalDomainService extends IMessageService {
	
	/**
	 * Retrieves the set of domains that have some permission set mapped to the given user or group.
	 *
	 * @param  key  the user or group
	 * @return a collection of Domains.
	 */
	Collection<Domain> getDomainsForPrincipal(
		SessionToken token, PrincipalKey key)
		throws ConnectionException, PermissionException;
	
	/**
	 * Retrieves the users and/or groups that have some permission set mapped to some domain.
	 *
	 * @param  domain  the id of the domain
	 * @return a collection of users and/or groups.
	 */
	 Collection<PrincipalKey> getPrincipalsForDomain(SessionToken sessionToken, ESEDomainID domain) throws ConnectionException,
	 	PermissionException, ConstructNotFoundException;
	    
	/**
	 * Maps the given permissions on a domain to a user or group.
	 *
	 * @param  domain  the id of the domain
	 * @throws PermissionException call not allowed
	 */
	void createPrincipalDomain(
	    SessionToken token, PrincipalKey user, ESEDomainID domain, Permission[] perm)
	    throws ConnectionException, PermissionException, UserMgmtException,
	    	ConstructNotFoundException, DomainServiceException;
	
	/**
	 * Removes the mapping between a domain and a user or group.
	 *
	 * @param  domain  the domain
	 * @throws PermissionException call not allowed
	 */
	void deletePrincipalDomain(
		SessionToken token, Domain domain, PrincipalKey key)
		throws ConnectionException, PermissionException, UserMgmtException,
			ConstructNotFoundException, DomainServiceException;
	
	/**
	 * Gets the permissions a user or group has on a domain.
	 *
	 * @param  domain  the id of the domain
	 * @throws PermissionException call not allowed
	 */
	public Permission[] getPermissions(SessionToken token, ESEDomainID domain, PrincipalKey key)
			throws ConnectionException, PermissionException, ConstructNotFoundException, UserMgmtException;
	

}
