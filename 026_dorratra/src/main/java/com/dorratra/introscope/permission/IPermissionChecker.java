package com.dorratra.introscope.permission;

import com.dorratra.introscope.resource.IResource;

/**
 * Activities cause permissions checks. By providing a user 
 * and an Activity, the PermissionChecker will determine if there
 * is sufficient permission to allow this Activity.
 * 
 * @see Activity
 */
public interface IPermissionChecker {
    /**
     * Determines whether a user has any permission to the resource
     */
    boolean IPermissionChecker_hasAnyPermission(IUser aUser, IResource aDomain);

    /**
     * Throws an PermissionException if a user does not have any permission to the
     * resource
     */
    void IPermissionChecker_checkAnyPermission(IUser aUser, IResource aDomain) throws PermissionException;

    /**
     * Determines whether an Activity is permitted by the user and target.
     */
    boolean IPermissionChecker_hasPermission(IUser aUser, IResource aDomain,
            Activity aActivity);
    
    /**
     * Throws an PermissionException if permission is denied.
     */
    void IPermissionChecker_checkPermission(IUser aUser, IResource aDomain, Activity aActivity)
            throws PermissionException;

    /**
     * Determines whether a set of Activitys are permitted by the user and target.
     */
    boolean IPermissionChecker_hasPermission(IUser aUser, IResource aDomain, Activity[] aActivity);

    /**
     * Throws an PermissionException if permission is denied for any one 
     * permission.
     */
    void IPermissionChecker_checkPermission(IUser aUser, IResource aDomain, Activity[] aActivity)
            throws PermissionException;

    /**
     * Determines whether the user may perform the named action on the
     * resource with the given name and type.
     */
    boolean hasPermission(IUser aUser, 
                          String aResourceName, 
                          String aResourceType, 
                          String aActionName);
    
    /**
     * Determines whether the user has permissions on a resource with the
     * given name and type.
     * 
     * @param aUser The user to test.
     * @param aResourceName The resource name
     * @param aResourceType The resource type
     * @return true if the user has any permission for this resource, false
     * otherwise
     */
    boolean hasAnyPermissionForResource(IUser aUser, 
            String aResourceName, 
            String aResourceType);
    
    /**
     * Determines whether the user has permissions on any resource of the given type.
     */
    boolean hasAnyPermission(IUser aUser, String aResourceType);

    /**
     * Throws PermissionException if the user may not perform the named action on the resource with
     * the given name and type.
     */
    void checkPermission(IUser aUser, String aResourceName, String aResourceType, String aActionFeedbackType) throws PermissionException;

    /**
     * Returns a boolean indicating if aUser may perform aActionName on any
     * resource of type aResourceType
     * @param aUser
     * @param aResourceType
     * @param aActionName
     * @return true if such a resource exists, false otherwise
     */
    boolean hasAnyPermission(IUser aUser, String aResourceType,
            String aActionName);


}
