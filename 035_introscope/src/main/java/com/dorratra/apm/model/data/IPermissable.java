package com.dorratra.apm.model.data;

import com.dorratra.apm.model.data.types.PermissionType;

/**
 * An APM model object that carries the current user's permission on it.
 */
public interface IPermissable {

    PermissionType getPermission();

    void setPermission(PermissionType permission);
}
