/*
 * Pulls HTTP request and response details out of traced client calls by reflection, for use by
 * backend tracers and the URI name formatter. The request is always the first parameter. The
 * response is the first parameter, or the invocation object when the call has no parameters. Each
 * getter logs a reflective failure through AkkaUtils and returns a sentinel: UNKNOWN_URI, null, or
 * -1. It never throws. One eagerly created, stateless instance is shared through getInstance.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

public class AkkaHttpClientDataResolver implements HttpDataResolver {
	private static final HttpDataResolver instance = new AkkaHttpClientDataResolver();

	private AkkaHttpClientDataResolver() {
	}

	public static HttpDataResolver getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getUri(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public URI getUri(IAgent agent, InvocationData data) {
		// Feedback is fetched on every call, because the shared singleton holds no agent of its
		// own.
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object req = getRequestObject(data);
			if(req != null) {
				// Two hops: the request's getUri() returns a URI object of the HTTP library, and
				// its toJavaNetURI() converts it to java.net.URI. Any other type falls through to
				// UNKNOWN_URI.
				Object asyncUri = ReflectionUtils.invokeMethodOnObject(req, "getUri", new Class[]{}, new Object[]{});
				if(asyncUri != null) {
					Object uri = ReflectionUtils.invokeMethodOnObject(asyncUri, "toJavaNetURI", new Class[]{}, new Object[]{});
					if(uri instanceof URI) {
						return (URI) uri;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		} catch (SecurityException e) {
			AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		} catch (NoSuchMethodException e) {
			AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		}
		return BackendProtocolsConstants.UNKNOWN_URI;
	}

	/**
	 * Takes parameter 0 without checking the count, so the caller must only hook methods whose
	 * first argument is the request.
	 */
	private Object getRequestObject(InvocationData data) {
		return data.getInvocationParameterAsObject(0);
	}

	/**
	 * Covers both hook shapes: a method called on the response itself with no arguments, and a
	 * callback that receives the response as its first argument.
	 */
	private Object getResponseObject(InvocationData data) {
		if (data.getInvocationParameterCount() < 1) {
			return data.getInvocationObject();
		}
		return data.getInvocationParameterAsObject(0);
	}

	@Override
	public String getHttpMethod(IAgent agent, InvocationData data) {
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		String methodResult = null;
		try {
			Object req = getRequestObject(data);
			// This reflective overload takes a flag and the feedback channel and reports a failed
			// lookup as ReflectionLookupException, which is caught below.
			Object method = ReflectionUtils.invokeMethodOnObject(req, "getMethod", true, feedback);
			if (method != null) {
				// Uses the method object's toString() as the verb text, whatever its type.
				methodResult = method.toString();
			}
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.HTTPMethodErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.HTTPMethodErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.HTTPMethodErrorMessage, e, feedback);
		} catch (ReflectionLookupException e) {
			AkkaUtils.logException(AkkaUtils.HTTPMethodErrorMessage, e, feedback);
		}
		return methodResult;
	}

	@Override
	public int getHttpStatusCode(IAgent agent, InvocationData data) {
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object response = getResponseObject(data);
			Object code = ReflectionUtils.invokeMethodOnObject(response, "getStatusCode", true, feedback);
			// A null, or a non-Integer result, is reported as -1, which is also the result after
			// any caught failure.
			if(!(code instanceof Integer)) {
				return -1;
			} else {
				return (Integer)code;
			}
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusCodeErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusCodeErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusCodeErrorMessage, e, feedback);
		} catch (ReflectionLookupException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusCodeErrorMessage, e, feedback);
		}
		return -1;
	}

	@Override
	public String getHttpStatusMessage(IAgent agent, InvocationData data) {
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object response = getResponseObject(data);
			Object status = ReflectionUtils.invokeMethodOnObject(response, "getStatusText", true, feedback);
			// Returns null instead of a placeholder text when the status text is missing or not a
			// String.
			if(!(status instanceof String)) {
				return null;
			} else {
				return (String)status;
			}
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusReasonErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusReasonErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusReasonErrorMessage, e, feedback);
		} catch (ReflectionLookupException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusReasonErrorMessage, e, feedback);
		}
		return null;
	}
}
