package com.dorratra.apm.model.data.types;

/**
 * The current user's permission on an owner.
 */
public enum PermissionType {
    READ,
    WRITE,
    ALL,
    NONE
}
