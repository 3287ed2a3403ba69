/*
 * Pulls HTTP details out of an async HTTP client call purely by reflection, for the tracers and
 * name formatter in this package, which share its single instance. The request is read from
 * invocation parameter 0 (getUri, getMethod), while the response comes from the invoked object's
 * toCompletableFuture().get() result (getStatusCode, getStatusText). When that path yields
 * nothing, status code and message fall back to parameter 0's getStatus() object (code,
 * reasonPhrase). Each public method catches exceptions, logs them, and returns a default such as
 * UNKNOWN_URI, null or -1.
 */
package com.dorratra.introscope.agent.async.http.client;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.URI;

public class AsyncHttpClientDataResolver implements HttpDataResolver {

	/**
	 * Feedback tag shared by every log line this class writes.
	 */
	private static Module module = new Module("AsyncHttpClientDataResolver");
	/**
	 * Eagerly built singleton; the class keeps only static fields, so one instance serves all
	 * callers.
	 */
	private static final HttpDataResolver instance = new AsyncHttpClientDataResolver();

	private AsyncHttpClientDataResolver() {
		// Must not be instantiated directly
	}
	
	public static HttpDataResolver getInstance() {
		return instance;
	}

	/*
	 * get request URI of default request
	 * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getUri(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.agent.
	 * trace.InvocationData)
	 */
	public URI getUri(IAgent agent, InvocationData data) {
		// Returned unchanged when there is no request, the chain yields a non-URI, or reflection
		// throws.
		URI returnURI = BackendProtocolsConstants.UNKNOWN_URI;
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object defaultRequest = getRequestObject(data);
			if(defaultRequest!=null) {
				Object uriObj = ReflectionUtils.invokeMethodOnObject(defaultRequest, "getUri", new Class[]{}, new Object[]{});
				// The value from getUri is converted with toJavaNetURI, and only a java.net.URI
				// result is accepted.
				uriObj = ReflectionUtils.invokeMethodOnObject(uriObj, "toJavaNetURI", new Class[]{}, new Object[]{});
				if (uriObj instanceof URI) {
					returnURI = (URI) uriObj;
				}else {
					String objName = (uriObj == null) ? "null" : uriObj.getClass().getName();
					feedback.error(module, "Was expecting URI object instead found: "+ objName);
				}
			}
			}
			catch(Exception e) {
				feedback.error(module, "Failed to resolve URI: " + e.getMessage());
				feedback.debug(module, "Failed to resolve URI: ", e);
			}
		return returnURI;
	}
	
	/**
	 * Returns parameter 0, or null when the call had no parameters.
	 */
	private Object getRequestObject(InvocationData data) {
		int count = data.getInvocationParameterCount();
		Object defaultRequest = null;
		if(count > 0) {
			defaultRequest = data.getInvocationParameterAsObject(0);
		}
		return defaultRequest;
	}

	
	/**
	 * Reflectively calls toCompletableFuture() on the invoked object and then get() on that; if
	 * the result is a CompletableFuture, get() waits until the response completes. Returns null
	 * when the invoked object or future is null, and lets reflection errors reach the caller's
	 * catch.
	 */
	private Object getHttpResponseObject(InvocationData data) throws Exception {
		Object nettyResponseFuture = data.getInvocationObject();
		Object returnResponse = null;
		if(nettyResponseFuture!=null) {
			Object completableFuture = ReflectionUtils.invokeMethodOnObject(nettyResponseFuture, "toCompletableFuture", new Class[]{}, new Object[]{});
			if(completableFuture!=null) {
				returnResponse = ReflectionUtils.invokeMethodOnObject(completableFuture, "get", new Class[]{}, new Object[]{});
			}
		}
		return returnResponse;
	}
	
	
	/**
	 * Returns the request's getMethod() value only if it is a String; any other result is logged
	 * as an error with its class name and null is returned.
	 */
	public String getHttpMethod(IAgent agent, InvocationData data) {
		String returnMethod = null;
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object defaultRequest = getRequestObject(data);
			if(defaultRequest!=null) {
				Object stringObj = ReflectionUtils.invokeMethodOnObject(defaultRequest, "getMethod", new Class[]{}, new Object[]{});
				if (stringObj instanceof String) {
					returnMethod = (String) stringObj;
				}else {
					String objName = (stringObj == null) ? "null" : stringObj.getClass().getName();
					feedback.error(module, "Was expecting String object instead found: "+ objName);
				}
			}
		}
		catch(Exception e) {
			feedback.error(module, "Failed to resolve method: " + e.getMessage());
			feedback.debug(module, "Failed to resolve method: ", e);
		}
		return returnMethod;
	}
	

	/*
	 * get the status code of the response
	 * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusCode(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.
	 * agent.trace.InvocationData)
	 */
	public int getHttpStatusCode(IAgent agent, InvocationData data) {
		
		// -1 marks a code not yet resolved and triggers the fallback below.
		int returnCode = -1;
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
				Object resp = getHttpResponseObject(data);
				if(resp!=null) {
					Object intObject = ReflectionUtils.invokeMethodOnObject(resp, "getStatusCode", new Class[]{}, new Object[]{});
					// A null or non-Number result throws here, is caught and logged at debug
					// level, and leaves the code at -1.
					returnCode = ((Number) intObject).intValue();
				}
			}
			catch(Exception e) {
				feedback.debug(module, "Failed to resolve HTTP status code: " + e.getMessage());
			}
		
		// Example: with no invoked object, resp is null, the code stays -1, and parameter 0's
		// getStatus().code() is used instead, which may itself give -1.
		if (returnCode == -1) {
			returnCode = getHttpStatusCode2(agent, data);
		}
		return returnCode;
	}
	private int getHttpStatusCode2(IAgent agent, InvocationData data) {
		int returnCode = -1;
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object httpResponseStatus = getHttpResponseStatus(data);
			if (httpResponseStatus != null) {
				Object intObject = ReflectionUtils.invokeMethodOnObject(httpResponseStatus, "code", new Class[]{}, new Object[]{});
				returnCode = ((Number) intObject).intValue();
			}
		}
		catch(Exception e) {
			feedback.debug(module, "Failed to resolve HTTP status code: " + e.getMessage());
			}
		return returnCode;
	}
	
	/**
	 * Treats parameter 0 as a response and returns its getStatus() value, or null when there is no
	 * parameter 0.
	 */
	private Object getHttpResponseStatus(InvocationData data) throws Exception {
		Object defaultHttpResponse = null;
		int count = data.getInvocationParameterCount();
		if (count > 0) {
			defaultHttpResponse = data.getInvocationParameterAsObject(0);
		}
		Object httpResponseStatus = null;
		if (defaultHttpResponse != null) {
			httpResponseStatus = ReflectionUtils.invokeMethodOnObject(defaultHttpResponse, "getStatus", new Class[]{}, new Object[]{});
		}
		return httpResponseStatus;
	}

	/*
	 * get the message of the response
	 * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusMessage(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.
	 * agent.trace.InvocationData)
	 */
	public String getHttpStatusMessage(IAgent agent, InvocationData data) {
		String message = null;
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object resp = getHttpResponseObject(data);
			if(resp!=null) {
				Object strObject = ReflectionUtils.invokeMethodOnObject(resp, "getStatusText", new Class[]{}, new Object[]{});
				// A non-null status text of any type is turned into a String with toString().
				message = (strObject!=null) ? strObject.toString() : null;
			}
		}
		catch(Exception e) {
			feedback.debug(module, "Failed to resolve HTTP status message: " + e.getMessage());
			}
		// Only a null message, not an empty one, sends the lookup to the fallback.
		if(message == null) {
			message = getHttpStatusMessage2(agent, data);
		}
		return message;
	}

	/**
	 * Fallback that reads reasonPhrase() from parameter 0's status object, returning null if any
	 * step is missing or fails.
	 */
	private String getHttpStatusMessage2(IAgent agent, InvocationData data) {
		String message = null;
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object httpResponseStatus = getHttpResponseStatus(data);
			if (httpResponseStatus != null) {
				Object strObject = ReflectionUtils.invokeMethodOnObject(httpResponseStatus, "reasonPhrase", new Class[]{}, new Object[]{});
				message = (strObject != null) ? strObject.toString() : null;
			}
		}
		catch(Exception e) {
			feedback.debug(module, "Failed to resolve HTTP status message: " + e.getMessage());
			}
		return message;
	
	}

}
