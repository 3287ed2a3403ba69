package com.dorratra.introscope.agent.trace.backend.jms.helper;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;

public class JMSCorrelationHelper implements BackendProtocolsConstants {

	
	/**
	 * Set once, from the class loader of the first non-null object tested. Every later object is
	 * checked against that same class. While the lookup fails, this stays null and the lookup is
	 * retried on each call.
	 */
	private static Class<?> messageClazz = null;

	/**
	 * Tries to find a JMS Message instance among probe invocation parameters
	 */
	public static Object findMessageParameter(InvocationData invocationData, IModuleFeedbackChannel logger, Module callerModule) {
		boolean debug = logger.isDebugEnabled(callerModule);
		Object message = null;
		// Returns the first parameter that is a Message. It returns null when there are no
		// parameters or none match.
		if (invocationData.getInvocationParameterCount() > 0) {
			for (int parameterIndex = 0; parameterIndex < invocationData.getInvocationParameterCount(); parameterIndex++) {
				message = getObjectIfMessage(invocationData.getInvocationParameterAsObject(parameterIndex), logger, callerModule);
				if (message != null) {
					if (debug) {
						logger.debug(callerModule, "Parameter " + parameterIndex + " is assignable to javax.jms.Message: " + message);
					}
					break;
				}
			}	
		}
		
		return message;
	}

	/**
	 * Returns the probe's return value if it is a JMS Message instance
	 */
	public static Object getReturnIfMessage(InvocationData invocationData, IModuleFeedbackChannel logger, Module callerModule) {
		boolean debug = logger.isDebugEnabled(callerModule);
		Object message;
		// A null return value, or one that is not a Message, yields null.
		if ((message = getObjectIfMessage(invocationData.getInvocationReturnValueAsObject(), logger, callerModule)) != null) {
			if (debug) {
				logger.debug(callerModule, "The return value is assignable to javax.jms.Message: " + message);
			}
		}
		
		return message;
	}
	
	
	/**
	 * Gets the Correlation Id String property from the message instance
	 */
    public static String getCorrelationId(Object message, InvocationData invocationData, IModuleFeedbackChannel logger, Module callerModule) {
        if (message != null) {
        	
        	Object property = null;
        	boolean getOk = false;
        	
            try {
                // Reflection is used so this class needs no compile-time javax.jms dependency. The
                // property name must match the one the sending side writes.
                property = ReflectionUtils.invokeMethodOnObject(message, "getStringProperty", new Class[]{String.class}, new Object[]{"CA_APM_CorID"});
                getOk = true;
            } catch (InvocationTargetException e) {
                logger.error(callerModule, "getStringProperty() failed for message object (" + message + ") parameter to method: " + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName(), e);
            } catch (Throwable t) {
                logger.error(callerModule, "Failed reflection call for getStringProperty() on message object: " + message, t);
            }
            
            // Both a failed call and an absent property lead to null. Errors are logged and never
            // thrown to the caller.
            if (getOk && property != null) {
            	return (String)property;
            } else {
            	if (logger.isDebugEnabled(callerModule)) {
                    logger.debug(callerModule, "The message object has no Correlation ID string property: " + property);
            	}
            }
        }
        
		return null;
    }
	
	/**
	 * Tests the object if it implements the javax.jms.Message interface
	 *
	 * @param toTest - the object to test
	 * @param logger - a module feedback channel
	 * @param callerModule - the module used for logging
	 * @return the tested object if it is a Message, null otherwise
	 * 
	 */
	private static Object getObjectIfMessage(Object toTest, IModuleFeedbackChannel logger, Module callerModule) {
		if (toTest != null) {
			if (messageClazz == null) {
				try {
					//get the javax.jms.Message class from the objects classloader
					messageClazz = Class.forName("javax.jms.Message", true, toTest.getClass().getClassLoader());
					if (logger.isDebugEnabled(callerModule)) {
						logger.debug(callerModule, "Message class: " + messageClazz);
					}
				} catch (ClassNotFoundException e) {
					//Do Nothing
				}
			}
			
			// The match is by interface assignability, so any provider's Message implementation is
			// accepted.
			if (messageClazz != null && messageClazz.isAssignableFrom(toTest.getClass())) {
				return toTest;
			}
		}
		return null;
	}
}
