package com.dorratra.introscope.permission;

import com.dorratra.introscope.resource.IResource;

import java.util.Collection;

/**
 * IPermissionMap maps a set of permissions to a variety of resources (e.g. Enterprise Manager, 
 * Cluster1, MetricCluster, Machine1, Agent1, Metric, etc.)   
 * Permissions are scoped hierarchically: permissions given to a resource
 * also apply to all of the resources below it.
 */
public interface IPermissionMap {
    
    /**
     * Method that actually places the permissions and domains into the 
     * permissions map.
     * 
     * @param aDomain
     * @param aPermission
     */
	void addPermission(IResource aDomain, Permission aPermission);

	/**
	 * Resources that have permissions added directly.
	 */
	IResource[] getResources();
	
	/**
	 * Includes permissions inherited from parent resources.
	 */
	Permission[] getAllPermissions(IResource aDomain);

	IPermissionMap copy();

	void removeResource(IResource aDomainToRemove);

    /**
     * Only the permissions added to this resource itself.
     */
    Collection<Permission> getDirectPermissions(IResource resource);
}
