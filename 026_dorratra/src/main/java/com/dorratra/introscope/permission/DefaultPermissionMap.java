/*
 * Holds permissions per resource and resolves the effective permissions for a resource by adding
 * those of all its ancestors. Permissions are stored as lists keyed by resource; reads return new
 * sets or arrays built from those lists. copy and addAll both rebuild entries through
 * addPermission, so the maps never share lists.
 */
package com.dorratra.introscope.permission;

import com.dorratra.introscope.resource.IResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultPermissionMap implements IPermissionMap {
    /**
     * Lists keep insertion order and duplicates; deduplication happens only when sets are built on
     * read. Keys rely on IResource equality.
     */
    private HashMap<IResource, List<Permission>> fMap = new HashMap<IResource, List<Permission>>();

    public void addPermission(IResource aDomain, Permission thePermission) {
        // The first permission for a resource creates its list; later ones append, even when equal
        // to one already present.
        if(fMap.containsKey(aDomain)) {
            List<Permission> permissionList = fMap.get(aDomain);
            permissionList.add(thePermission);
        } else {
            ArrayList<Permission> newPermissionList = new ArrayList<Permission>();            
            newPermissionList.add(thePermission);
            fMap.put(aDomain, newPermissionList);
        }
    }

    /**
     * Getter to expose the set of resources contained in this map
     */
    public IResource[] getResources() {
        // The order is the HashMap's iteration order, which is unspecified.
        final Set<IResource> keys = fMap.keySet();
        final IResource[] resources = new IResource[keys.size()];

        return keys.toArray(resources);
    }

    /**
     * Walks from aDomain up through IResource_getParent until null, merging direct permissions at
     * each level. If Machine1 grants Read and its child Agent1 grants Read and Write, Agent1
     * resolves to {Read, Write}.
     */
    public Permission[] getAllPermissions(IResource aDomain) {
        Permission[] perms = null;
        
        IResource loopResource = aDomain;
        
        // Populate all of the permissions from hierarchical scope (Don't allow duplicates)
        final HashSet<Permission> permissionSet = new HashSet<Permission>();
        
        while (loopResource != null) {
            permissionSet.addAll(getDirectPermissions(loopResource));
            
            // Move up to the parent resource
            loopResource = loopResource.IResource_getParent();
        }
        
       
        // Returns null rather than an empty array when nothing was found, including for a null
        // domain. The permission checker tests for null before checking length.
        if (permissionSet.size() > 0) {
            perms = new Permission[permissionSet.size()];
            perms = permissionSet.toArray(perms);
        }
                        
        return perms;
    }

    /**
     * Returns a new set, so callers may change it without touching the map; an unmapped resource
     * gives an empty set.
     */
    public Collection<Permission> getDirectPermissions(IResource resource) {
        
        final HashSet<Permission> permissionSet = new HashSet<Permission>();
        
        final List<Permission> permissions = fMap.get(resource);
        
        // We have some permissions right here
        if (permissions != null) {
            permissionSet.addAll(permissions);
        } 
        
        return permissionSet;
    }
    
    /**
     * Produces text such as "<[Agent1: p1, p2] [Machine1: p3]>", with resources in hash order.
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("<"); //$NON-NLS-1$
        for(final Iterator resources = fMap.keySet().iterator(); 
            resources.hasNext();) {
            IResource resource =(IResource) resources.next();
            buf.append("["); //$NON-NLS-1$
            buf.append(resource.IResource_getName());

            buf.append(": "); //$NON-NLS-1$
            for(final Iterator permissions = 
                    fMap.get(resource).iterator(); 
                permissions.hasNext();) {
                buf.append(permissions.next());

                if (permissions.hasNext() == true) {
                    buf.append(", "); //$NON-NLS-1$
                }
            }
            buf.append("]"); //$NON-NLS-1$
            
            if (resources.hasNext()) {
                buf.append(" "); //$NON-NLS-1$
            }
        }
        buf.append(">"); //$NON-NLS-1$
        
        return buf.toString();
    }

    public IPermissionMap copy() {
        DefaultPermissionMap rv = new DefaultPermissionMap();
        // Each per-resource list is copied, so adding to either map does not change the other.
        rv.addAll(this);
        return rv;
    }

    /**
     * Only the direct entry is dropped; descendants lose what they inherited from this resource,
     * but ancestors' permissions still apply.
     */
    public void removeResource(IResource domainToRemove) {
        fMap.remove(domainToRemove);
    }


    /**
     * Adds every permission of the given map to this map.
     * 
     * @param aPermissions
     */
    public void addAll(DefaultPermissionMap aPermissions) {
        
        // Reads the other map's private field directly, which is possible because both maps are of
        // this class.
        for (final Map.Entry<IResource, List<Permission>> entry 
                            : aPermissions.fMap.entrySet()) { 
            
            for (final Permission permission : entry.getValue()) {
                
                addPermission(entry.getKey(), permission);
            }
        }
    }
}
