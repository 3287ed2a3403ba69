/*
 * Delivers a decoded method call to a handler object. For handlers that implement
 * IRawMethodHandler, the Method, version and params are passed straight through. Other handlers
 * have the Method invoked by reflection. When the Method did not resolve or the arguments do not
 * fit, the call falls back to deliverToOldInterface, which asks the handler for an older-version
 * delegate and finds the method there by name and argument classes. Exceptions thrown by the
 * target are rethrown unwrapped.
 */
package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardError;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;

public class MethodCallUtilities {
    
    /**
     * Boolean.getBoolean reads the system property once, when the class loads; running with
     * -Dlog.remotecalls=true prints each call.
     */
    private static final boolean sLog = Boolean.getBoolean("log.remotecalls");
	
    /**
     * Holding this lock keeps one call's output, which is printed by several print statements,
     * from interleaving with another thread's output.
     */
    private static final Object sLogLock = new Object();
    
    public static Object callInterface(Object callHandler, MethodCallMessage message) throws Throwable {
        return callInterface(callHandler, message.getMethod(), message.getMethodName(), message.getInterfaceVersion(), message.getParams());
    }
    
    private static void log(Method method, String methodName, Object[] params) {
        synchronized (sLogLock) {
        	System.out.print("Calling "+(method != null ? method.getDeclaringClass().getName()+"."+method.getName() : methodName)+"(");
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    System.out.print("[" + params[i] + "]");
                    if (i < params.length - 1) {
                        System.out.print(", ");
                    }
                }
            }
        	System.out.println(")");
        }
    }

    public static Object callInterface(Object callHandler, Method method, String methodName, int version, Object[] params) throws Throwable {
        
        if (sLog) {
            log(method, methodName, params);
        }

        // a method that did not resolve on reading goes to the old version handler by its name
        if (method == null && !(callHandler instanceof IRawMethodHandler)) {
            // Raw handlers skip this branch and receive the null Method themselves, so they must
            // handle it using the version and params.
            return deliverToOldInterface(callHandler, methodName, version, params);
        }
        
        try {
            // first, look for the raw method handler
            if (callHandler instanceof IRawMethodHandler) {
                IRawMethodHandler rawHandler = (IRawMethodHandler)callHandler;
                return rawHandler.rawMethodHandler(method, version, params);
            }

			// assure static methods can't be invoked.
		    if (Modifier.isStatic(method.getModifiers()))
		    {
		    	throw new IllegalAccessException("illegal static method access");
		    }
		    
		    // make sure we can invoke the method
		    method.setAccessible(true);

		    return method.invoke(callHandler, params);
		} catch (InvocationTargetException e) {
		    // Rethrows the exception the target method itself threw, so callers see that exception
		    // and not the reflection wrapper.
		    throw e.getTargetException();
        } catch (IllegalArgumentException e) {
            // A mismatch in argument count or type against this Method sends the call to the
            // old-version handler, looked up by name.
            return deliverToOldInterface(callHandler, methodName, version, params);
		} catch (IllegalAccessException e) {
            throw new UnexpectedExceptionError("The method " + method + " of class " +
			        method.getDeclaringClass() + " is not accessible for message delivery.", e);
		} catch (Error e) {
		    throw new IsengardError("Error while invoking method " + method + " of class " +
		            method.getDeclaringClass(), e);
		}
    }

    private static Object deliverToOldInterface(Object callHandler, String methodName, int version, Object[] params) {
        try {
            // A handler that is not an IVersionedInterface fails this cast and is reported through
            // the ClassCastException branch.
            IVersionedInterface versionedInterface = (IVersionedInterface)callHandler;
            Object deliveryObject = versionedInterface.getOldVersionHandler(version);
            Class<?>[] classParams = null;
            if (params != null) {
                classParams = new Class[params.length];
                for (int k = 0; k < params.length; k++) {
					// The lookup uses each argument's runtime class, so getMethod matches only a
					// method whose declared parameter types are exactly those classes; an int
					// parameter does not match an Integer argument.
					classParams[k] = params[k].getClass();
				}
            }
            Method method = deliveryObject.getClass().getMethod(methodName, classParams);
    		return method.invoke(deliveryObject, params);
        } catch (ClassCastException e) {
            throw new UnexpectedExceptionError(MessageFormat.format("Unable to deliver message {0} to the invocation handler {1}, probably because of a versioning problem", methodName, callHandler.getClass().getName()), e);
        } catch (Throwable e) {
            throw new UnexpectedExceptionError(e);
        }
    }
}
