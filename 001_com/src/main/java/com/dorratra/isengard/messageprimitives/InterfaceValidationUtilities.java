package com.dorratra.isengard.messageprimitives;

import java.lang.reflect.Method;

/**
 * Utility class for validating interfaces.
 */
public class InterfaceValidationUtilities
{
    /**
     * Ensure that an interface that must implement baseClass is correctly constructed.
     * Requirements: The class must be assignable to baseClass,
     * and every method declared must throw ConnectionException (but not
     * necessarily nothing else).
     * 
     * @param clazzToValidate object to validate
     * @param baseClass interface to validate against
     * @throws InvalidIsengardInterface if the interface is invalid
     */
    public static void validateInterface(Class<?> clazzToValidate, Class<?> baseClass) throws InvalidIsengardInterface {
        
        if (!baseClass.isAssignableFrom(clazzToValidate)) {
            throw new InvalidIsengardInterface("The class "+clazzToValidate+" must implement "+baseClass);
        }
        
        
        // check that all of the methods throw ConnectionException
        
        Method[] methods = clazzToValidate.getMethods();
        
        for (Method method : methods) {
			Class<?>[] exceptionTypes = method.getExceptionTypes();
			
			boolean throwsException = false;
			for (Class<?> exception : exceptionTypes) {
			    if ((exception == ConnectionException.class) ||
			        (ConnectionException.class.isAssignableFrom(exception))) {
			        throwsException = true;
			        break;
			    }
            }
			if (!throwsException) {
			    throw new InvalidIsengardInterface("The method "+method+" of class "+clazzToValidate+" must throw ConnectionException");
		    }
        }
    }
}
