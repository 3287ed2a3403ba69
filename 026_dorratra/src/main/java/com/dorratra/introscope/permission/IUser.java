package com.dorratra.introscope.permission;

/**
 * IUser encapsulates the minimum information necessary
 * for the system to use the code.
 */
public interface IUser {
    /**
     * DefaultPermissionChecker expects this to be non-null.
     */
    IPermissionMap IUser_getPermissions();
    String IUser_getName();
}
