/*
 * Resolves the target URI of a Netty HTTP client call by following three reflected fields from the
 * request object: "handler" on its grandparent class, then "parent" on that value, then "startURI"
 * on the result. getRequestObject is inherited from NettyHttpClientDataResolver, and callers share
 * the single instance returned by getInstance. If any link in the chain is null, or the last value
 * is not a URI, the method returns BackendProtocolsConstants.UNKNOWN_URI; each caught reflection
 * exception is logged as an error plus a debug stack trace before the same fallback.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.net.URI;

public class NettyHttpClientDataResolverV078 extends NettyHttpClientDataResolver {

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static final HttpDataResolver instance = new NettyHttpClientDataResolverV078();
	
	private NettyHttpClientDataResolverV078() {
	}

	public static HttpDataResolver getInstance() {
		return instance;
	}

	@Override
	public java.net.URI getUri(IAgent agent, InvocationData invocationData) {
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			// The "handler" field is looked up on the class two levels above the request's runtime
			// class, so that field is expected to be declared there.
			Object request = getRequestObject(invocationData);
			// This is not exact but it could be anything so just use Object
			Object httpWebHandler = ReflectionUtils.getFieldValueFromClass(request,
					request.getClass().getSuperclass().getSuperclass(), "handler", false);
			// A field that exists but holds null stops the walk here, which leads to UNKNOWN_URI.
			if (httpWebHandler != null) {
				Object defaultHttpCallsHost = ReflectionUtils.getFieldValueFromClass(httpWebHandler,
						httpWebHandler.getClass(), "parent", false);
				if (defaultHttpCallsHost != null){
					Object startURI = ReflectionUtils.getFieldValueFromClass(defaultHttpCallsHost, defaultHttpCallsHost.getClass(), "startURI", false);
					
					// The instanceof check also rejects null, so a missing startURI falls through
					// to UNKNOWN_URI.
					if (startURI instanceof URI){
						return (URI) startURI;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			feedback.error(module, "Failed to resolve URI: " + e.getMessage());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (IllegalAccessException e) {
			feedback.error(module, "Failed to resolve URI: " + e.getMessage());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (ReflectionLookupException e) {
			feedback.error(module, "Failed to resolve URI: " + e.getMessage());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (SecurityException e) {
			feedback.error(module, "Failed to resolve URI: " + e.getMessage());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (NoSuchFieldException e) {
			feedback.error(module, "Failed to resolve URI: " + e.getMessage());
			feedback.debug(module, "Failed to resolve URI: ", e);
		}
		return BackendProtocolsConstants.UNKNOWN_URI;
	}
}
