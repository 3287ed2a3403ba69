/*
 * Base for factories that supply extra permission types; the static helper builds one from a name,
 * actions and nested types.
 */
package com.dorratra.introscope.permission;

import java.util.List;

public abstract class ACustomPermissionTypeFactory {

    public abstract PermissionType[] createPermissionTypes(); 
    
    public static PermissionType createPermissionType(String name, List<String> actions, List<PermissionType> perms) {
        return new PermissionType(name, actions, perms);
    }
}
