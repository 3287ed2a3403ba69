package com.dorratra.introscope.permission;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * Allows an activity when, for each permission it requires, at least one permission returned by
 * getAllPermissions for the resource grants it.
 */
public class DefaultPermissionChecker implements IPermissionChecker {
    /* 
     * Just delegates to the other methods
     */
    public void IPermissionChecker_checkAnyPermission(final IUser aUser, 
            final IResource aDomain) throws PermissionException {
        // With no activities, the loop in the array version checks nothing. This therefore fails
        // only when the user has no permissions at all for the domain.
        final Activity[] emptyActivity = new Activity[0]; 
        IPermissionChecker_checkPermission(aUser, aDomain, emptyActivity);
    }

    /* 
     * Just delegates to the other methods
     */
    public boolean IPermissionChecker_hasAnyPermission(final IUser aUser, 
            final IResource aDomain) {
        // True exactly when getAllPermissions returns at least one permission for the domain.
        final Activity[] emptyActivity = new Activity[0]; 
        return IPermissionChecker_hasPermission(aUser, aDomain, emptyActivity); 
    }

    /* 
     * Cover method for IPermissionChecker_hasPermission(IUser, IResource, Activity[])
     */
    public boolean IPermissionChecker_hasPermission(
        IUser aUser, 
        IResource aDomain,
        Activity aActivity
    ) {
        
        Activity[] iActivity = new Activity[] { aActivity };
        return IPermissionChecker_hasPermission(aUser, aDomain, iActivity);
    }
    
    
    
    /* 
     * Cover method for IPermissionChecker_checkPermission(IUser, IResource, Activity[])
     */
    public void IPermissionChecker_checkPermission(
        IUser aUser, 
        IResource aDomain,
        Activity aActivity
    ) throws PermissionException {
        
        Activity[] iActivity = new Activity[] { aActivity };
        IPermissionChecker_checkPermission(aUser, aDomain, iActivity);
    }
    
    
    
    /* 
     * @param aUser // assumed not null
     * @param aDomain // assumed not null
     */
    public boolean IPermissionChecker_hasPermission(
        IUser aUser, 
        IResource aDomain,
        Activity[] aActivity
    ) {
        
        // Assertions only run when enabled with -ea. Otherwise a null user or permission map fails
        // with NullPointerException below.
        assert aUser != null: Messages.
            getString("DefaultPermissionChecker.NullUserPermissionsError_Log");
        assert aUser.IUser_getPermissions() != null: Messages.
            getString("DefaultPermissionChecker.NullPermissionsError_Log", 
                      aUser.IUser_getName());

        
        // Determine if the permissions exist or not        
        final Permission[] availablePermissions = 
            aUser.IUser_getPermissions().getAllPermissions(aDomain);

        // If there are no permissions. Well then, there can be no permissions.
        if (availablePermissions == null) {
            // Null and empty both mean denied, even for an empty activity array.
            return false;
        } else if (availablePermissions.length == 0) {
            return false;
        }
            
            
        // Now determine if each permission passes 
        for(int i = 0; i < aActivity.length; i++) {
            
            // Every activity must pass, and the first one that fails decides.
            if (hasAdequatePermissions(availablePermissions, 
                                    aActivity[i].getPermissions()) == false) {
                return false;
            }
        }
        
        // If we haven't returned false, then the permissions map must hold.        
        return true;
    }
    
    
    
    /**
     * Unlike the boolean version, this has no assertions and skips kCreateDummyMModule, so the two
     * can disagree for that type.
     */
    public void IPermissionChecker_checkPermission(
        IUser aUser, 
        IResource aDomain,
        Activity[] aActivity
    ) throws PermissionException {

        // Determine if the permissions exist or not        
        final Permission[] availablePermissions = 
            aUser.IUser_getPermissions().getAllPermissions(aDomain);

        // If there are no permissions. Well then, there can be no permissions.
        if ((availablePermissions == null) 
            ||
            (availablePermissions.length == 0)) {

            // The message names the user and domain only, not the failing activity.
            throw new PermissionException(
                new FormattedLocalizableMessage(
                    "Permissions_Invalid_Permissions_For_Single_Domain", //$NON-NLS-1$
                    aUser.IUser_getName(), 
                    aDomain.IResource_getName()));
        }
            
        // Now determine if each permission passes
        for (final Activity activity : aActivity) {
            
            // Compared by identity, since ActivityType does not override equals.
            if (Activity.kCreateDummyMModule.equals(activity.getActivityType())) {
                
                // Creating a dummy management module is not checked
                continue; 
            } else if (hasAdequatePermissions(availablePermissions, activity.getPermissions()) == false) {

                throw new PermissionException(
                    new FormattedLocalizableMessage(
                        "Permissions_Invalid_Permissions_For_Single_Domain", //$NON-NLS-1$
                        aUser.IUser_getName(), 
                        aDomain.IResource_getName()));
            }
        }
        
        // If we haven't thrown, then the permissions map must hold.
        return;
    }
    
    
    
    /**
     * Returns true or false whether a user possesses permissions adequate for
     * the permissions passed into this method. The first argument, the available
     * permissions only need one member, and one member only, to implicate the 
     * second argument member.
     * 
     * @param aAvailablePermissions the available permissions to validate against
     * @param aRequiredPermisssions the permissions to validate, all of which
     *      must be implicated by a member of the first argument
     * @return true if the aUserPermissions hold, false otherwise.
     */
    private boolean hasAdequatePermissions(
        Permission[] aAvailablePermissions, 
        Permission[] aRequiredPermisssions) {

        
        // Now determine if each permission passes
        for(Permission requiredPermission : aRequiredPermisssions) {
            
            // Assume we haven't fulfilled this permission until we've proven
            // otherwise
            boolean permissionAccepted = false;
            
            // Investigate to determine if at least one member of the available
            // permission body implicates this member of the required permissions
            for(Permission availablePermission : aAvailablePermissions) {
                // One granting permission is enough for this required permission, and the rest are
                // not examined.
                if (availablePermission.grants(requiredPermission)) {
                    permissionAccepted = true;
                    break;
                } 
            }
            
            // Well, this one didn't pass, so this is pointless
            if (permissionAccepted == false) {
                // One unmet required permission fails the whole set. An empty required array
                // therefore passes.
                return false;
            } else continue;
            
        }
        
        // If we haven't returned false, then the permissions map must hold.        
        return true;
    }

    /**
     * Only resources listed directly in the user's map are candidates, and both name and type must
     * match. A resource reached only through a parent is never found here.
     */
    public boolean hasPermission(IUser aUser, String aResourceName, String aResourceType, String aActionName) {
        PermissionType permType = PermissionTypeFactory.getPermissionType(aActionName);
        // An unknown action name, or one with no activity type, means denied rather than an
        // exception.
        if(permType == null) return false;
        Activity.ActivityType activityType = ActivityTypeFactory.getActivityType(permType);
        if(activityType == null) return false;
        
        // The checker itself is the context, which the check ignores.
        Activity theActivity = new Activity(activityType, this);
        
        IResource usrRes[] = aUser.IUser_getPermissions().getResources();
        if(usrRes == null) return false;
        for(IResource resource : usrRes) {
            if(resource.IResource_getName().equals(aResourceName) && resource.IResource_getType().equals(aResourceType) 
                    && IPermissionChecker_hasPermission(aUser, resource, theActivity)) {
                return true;
            }
        }
        
        return false;
    }

    public void checkPermission(IUser aUser, String aResourceName, String aResourceType, String aActionName) throws PermissionException {
        // Throws in every case where hasPermission returns false, including unknown action names.
        if(hasPermission(aUser, aResourceName, aResourceType, aActionName)) return;
        throw new PermissionException(
            new FormattedLocalizableMessage(
                "Permissions_Invalid_Permission_Resource", //$NON-NLS-1$
                aUser.IUser_getName(), 
                aActionName,
                aResourceName,
                aResourceType));
    }

    /**
     * True if the user's map lists any resource of this type. Its permissions are not examined.
     */
    public boolean hasAnyPermission(IUser aUser, String aResourceType) {
        assert aUser != null: Messages.
        getString("DefaultPermissionChecker.NullUserPermissionsError_Log");
        assert aUser.IUser_getPermissions() != null: Messages.
        getString("DefaultPermissionChecker.NullPermissionsError_Log", 
                  aUser.IUser_getName());
        
        IResource usrRes[] = aUser.IUser_getPermissions().getResources();
        if(usrRes == null) return false;
        for(IResource resource : usrRes) {
            if(resource.IResource_getType().equals(aResourceType)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Like hasPermission, but matches on type alone and stops at the first resource that allows
     * the action.
     */
    public boolean hasAnyPermission(IUser aUser, String aResourceType, String aActionName) {
        assert aUser != null: Messages.
        getString("DefaultPermissionChecker.NullUserPermissionsError_Log");
        assert aUser.IUser_getPermissions() != null: Messages.
        getString("DefaultPermissionChecker.NullPermissionsError_Log", 
                  aUser.IUser_getName());
        
        
        PermissionType permType = PermissionTypeFactory.getPermissionType(aActionName);
        if(permType == null) return false;
        Activity.ActivityType activityType = ActivityTypeFactory.getActivityType(permType);
        if(activityType == null) return false;
        
        Activity theActivity = new Activity(activityType, this);
        
        IResource usrRes[] = aUser.IUser_getPermissions().getResources();
        if(usrRes == null) return false;
        for(IResource resource : usrRes) {
            if(resource.IResource_getType().equals(aResourceType) && IPermissionChecker_hasPermission(aUser, resource, theActivity)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Name and type must both match. No permission is checked.
     */
    public boolean hasAnyPermissionForResource(IUser aUser, String aResourceName, String aResourceType) {
        assert aUser != null: Messages.
        getString("DefaultPermissionChecker.NullUserPermissionsError_Log");
        assert aUser.IUser_getPermissions() != null: Messages.
        getString("DefaultPermissionChecker.NullPermissionsError_Log", 
                  aUser.IUser_getName());
        
        IResource usrRes[] = aUser.IUser_getPermissions().getResources();
        if(usrRes == null) return false;
        for(IResource resource : usrRes) {
            if(resource.IResource_getName().equals(aResourceName) && resource.IResource_getType().equals(aResourceType)) {
                return true;
            }
        }
        
        return false;
    }
    
    
}
