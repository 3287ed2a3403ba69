/*
 * Resolves the URI, HTTP method, status code and status message of outgoing Netty HTTP client
 * calls by reading private fields and calling accessor methods reflectively on the traced object.
 * A single shared instance serves every caller. Each method uses the agent argument only to reach
 * its feedback channel, where a reflection failure is logged once as an error message and once at
 * debug level with the exception. Lookups that fail or find nothing fall back to UNKNOWN_URI, null
 * or -1, so the checked reflection exceptions never reach callers. The request and the HTTP
 * operation object are the same invocation object.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

/**
 * Implementation of interface <tt>HttpDataResolver</tt> for Netty
 * asynchronous HTTP client implementation
 */
public class NettyHttpClientDataResolver implements HttpDataResolver {
	
	/**
	 * Shared by all methods of the single instance to tag their log entries.
	 */
	private static Module module = new Module("NettyClientDataResolver");
	
	/**
	 * Created eagerly when the class loads; with the constructor private, getInstance is the only
	 * way to obtain a resolver.
	 */
	private static final HttpDataResolver instance = new NettyHttpClientDataResolver();
	
	/**
	 * Singleton object
	 * @return object instance
	 */
	public static HttpDataResolver getInstance() {
		return instance;
	}

	private NettyHttpClientDataResolver() {
	}
	
	/**
	 * Reads the <tt>handler</tt> field declared in the superclass of the
	 * superclass of the request object, then the <tt>parent</tt> field of
	 * that handler, and from this parent the <tt>startURI</tt> field.
	 * 
	 * @param agent agent object, used to log errors
	 * @param data Netty request object wrapped as invocation data
	 * @return URI operation (startURI) if found, <tt>UNKNOWN_URI</tt> if not
	 */
	@Override
	public URI getUri(IAgent agent, InvocationData data) {
		
		// Fetched before the try block so every catch branch below can log through it.
		IModuleFeedbackChannel feedback = 
			agent.IAgent_getModuleFeedback();
		
		try {
			// The field walk runs request, then handler, then parent, then startURI. The handler
			// field is looked up on the class two levels above the request's runtime class rather
			// than on that class itself.
			Object requestObject = getRequestObject(data);
			// The handler field is declared two levels up the class hierarchy
			Object handlerObject = ReflectionUtils.getFieldValueFromClass(
				requestObject, 
				requestObject.getClass().getSuperclass().getSuperclass(), 
				"handler", 
				false);
			// A null handler skips the remaining steps and ends in UNKNOWN_URI, with no log entry.
			if (handlerObject != null) {
				// Fetch the parent field
				Object parentObject = ReflectionUtils.getFieldValueFromClass(
						handlerObject, 
						handlerObject.getClass(), 
						"parent", 
						false);
				if (parentObject != null) {
					Object startUriObject = ReflectionUtils.getFieldValueFromClass(
						parentObject, 
						parentObject.getClass(), 
						"startURI", 
						false);
					// The instanceof check also rejects null, so a missing or non-URI startURI
					// falls through to UNKNOWN_URI.
					if (startUriObject instanceof URI) {
						return (URI) startUriObject;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			// All five catch branches log identically and fall through to the UNKNOWN_URI return.
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve URI: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (IllegalAccessException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve URI: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (ReflectionLookupException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve URI: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (SecurityException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve URI: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (NoSuchFieldException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve URI: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve URI: ", e);
		}
			
		// Returned both after a logged failure and when any link in the field chain is null, so
		// callers cannot tell the two cases apart.
		return BackendProtocolsConstants.UNKNOWN_URI;
	}
	
	private Object getRequestObject(InvocationData invocationData) {
		return invocationData.getInvocationObject();
	}
	
	/**
	 * Returns the same object as getRequestObject, so the status lookups below call status() on
	 * the request object itself.
	 */
	private Object getHttpOperationsObject(InvocationData invocationData) {
		return invocationData.getInvocationObject();
	}
	
	@Override
	public String getHttpMethod(IAgent agent, InvocationData invocationData) {
		IModuleFeedbackChannel feedback = 
			agent.IAgent_getModuleFeedback();
		
		try {
			Object requestObject = getRequestObject(invocationData);
			// The method name is read through a no-argument method() call; its result is turned
			// into text with toString.
			Object methodObject = ReflectionUtils.invokeMethodOnObject(requestObject, "method", true, feedback);
			// A null result from method() yields null without a log entry, the same value returned
			// after a caught exception.
			if (methodObject != null) {
				return methodObject.toString();
			}
		} catch (IllegalArgumentException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP method: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP method: ", e);
		} catch (IllegalAccessException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP method: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP method: ", e);
		} catch (InvocationTargetException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP method: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP method: ", e);
		} catch (ReflectionLookupException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP method: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP method: ", e);
		}

		return null;
	}
	
	/**
	 * The value is obtained via the <tt>status()</tt> method of the
	 * HTTP operation object, and from the result via its
	 * <tt>code()</tt> method.
	 */
	@Override
	public int getHttpStatusCode(IAgent agent, InvocationData invocationData) {
		IModuleFeedbackChannel feedback = 
			agent.IAgent_getModuleFeedback();
		
		try {
			Object operationObject = getHttpOperationsObject(invocationData);
			Object statusObject = ReflectionUtils.invokeMethodOnObject(
				operationObject, 
				"status", 
				true, 
				feedback);
			// -1 marks an unknown status. For example, if status() returns an object whose code()
			// yields Integer 404, the result is 404; if status() is null, the result is -1.
			if (statusObject == null) {
				return -1;
			}
			
			// The status code
			Object statusCodeObject = ReflectionUtils.invokeMethodOnObject(
				statusObject, 
				"code", 
				true, 
				feedback);
			// Only a boxed Integer is accepted; a null or any other numeric type such as Long
			// yields -1 rather than a conversion.
			if (!(statusCodeObject instanceof Integer)) {
				return -1;
			}
			
			return ((Integer) statusCodeObject).intValue();
		} catch (IllegalArgumentException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP status code: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP status code: ", e);
		} catch (IllegalAccessException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP status code: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP status code: ", e);
		} catch (InvocationTargetException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP status code: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP status code: ", e);
		} catch (ReflectionLookupException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP status code: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP status code: ", e);
		}
		
		// Reached only after a caught exception has been logged; the null and wrong-type cases
		// return -1 earlier.
		return -1;
	}

	/**
	 * The value is obtained via the <tt>status()</tt> method of the
	 * HTTP operation object. From this value, the <tt>reasonPhrase()</tt>
	 * method is used to obtain the status message associated with the
	 * HTTP code.
	 */
	@Override
	public String getHttpStatusMessage(IAgent agent, InvocationData invocationData) {
		IModuleFeedbackChannel feedback = 
			agent.IAgent_getModuleFeedback();
		try {
			Object operationObject = getHttpOperationsObject(invocationData);
			Object statusObject = ReflectionUtils.invokeMethodOnObject(
				operationObject, 
				"status", 
				true, 
				feedback);
			// Without a status object there is no reason phrase to read, so the method returns
			// null at once and writes no log entry.
			if (statusObject == null) {
				return null;
			}
			
			// The status message
			Object statusMessageObject = ReflectionUtils.invokeMethodOnObject(
				statusObject, 
				"reasonPhrase", 
				true, 
				feedback);
			// The instanceof test also treats a null reason phrase as absent.
			if (!(statusMessageObject instanceof String)) {
				return null;
			}
			
			return (String) statusMessageObject;
		} catch (IllegalArgumentException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP status reason: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP status reason: ", e);
		} catch (IllegalAccessException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP status reason: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP status reason: ", e);
		} catch (InvocationTargetException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP status reason: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP status reason: ", e);
		} catch (ReflectionLookupException e) {
			feedback.error(module, new StringBuilder()
				.append("Failed to resolve HTTP status reason: ")
				.append(e.getMessage())
				.toString());
			feedback.debug(module, "Failed to resolve HTTP status reason: ", e);
		}
		
		// Same null as the non-String case, but reached only after the failure has been logged.
		return null;
	}

}
