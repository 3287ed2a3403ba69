package com.dorratra.isengard.messageprimitives;

import java.lang.reflect.Field;

/**
 * Utility routines for examining interfaces.
 */
public class InterfaceUtilities {
    
    /**
     * Get the value of the kInterfaceVersion field, if defined,
     * or 1 if not defined.
     * 
     * @param clazz the class to check
     * @return the version value of the interface.
     */
    public static int getInterfaceVersion(Class<?> clazz) {
        try {
            // try to get kInterfaceVersion value.
            Field versionField = clazz.getDeclaredField("kInterfaceVersion");
            return versionField.getInt(clazz);
        }
        catch (Throwable e) {
            return 1;
        }
    }
}
