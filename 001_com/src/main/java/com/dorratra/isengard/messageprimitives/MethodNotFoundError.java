package com.dorratra.isengard.messageprimitives;

import java.lang.reflect.Method;

/**
 * An error type that is thrown when Isengard cannot find a method, which is a serious error.
 */
public class MethodNotFoundError extends Error {
    
    private static final long serialVersionUID = -8516439018909119147L;
    
    public MethodNotFoundError(Method m, Class classToFindItIn) {
        super("Method " + m + " not found in class " + classToFindItIn);
    }
}
