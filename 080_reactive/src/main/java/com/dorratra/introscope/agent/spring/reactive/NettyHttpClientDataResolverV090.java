/*
 * Builds the URI of a Netty HTTP client call from the operations object that the base class's
 * getHttpOperationsObject returns. The host and optional port come from the "Host" request header,
 * the path and query come from the object's uri() method, and the "isSecure" field selects https
 * over http. If either the header or the uri value is missing, or any caught reflection or URI
 * error occurs, the method returns BackendProtocolsConstants.UNKNOWN_URI; each error is logged as
 * an error message and again at debug level with its stack trace.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

public class NettyHttpClientDataResolverV090 extends NettyHttpClientDataResolver {

	private static final HttpDataResolver instance = new NettyHttpClientDataResolverV090();
	
	private NettyHttpClientDataResolverV090() {
	}

	public static HttpDataResolver getInstance() {
		return instance;
	}

	@Override
	public java.net.URI getUri(IAgent agent, InvocationData invocationData) {
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		try {
			Object httpOperations = getHttpOperationsObject(invocationData);
			java.lang.Object headers = ReflectionUtils.invokeMethodOnObject(httpOperations, "requestHeaders", true, feedback);
			// Get the host:port value from the headers
			String hostPort = (String) ReflectionUtils.invokeMethodOnObject(headers, "get", new String[] {"java.lang.String"}, new Object[] { "Host" }, true, feedback);
			
			// Unlike the header lookup, this call passes false for the flag argument.
			String uri = (String) ReflectionUtils.invokeMethodOnObject(httpOperations, "uri", false, feedback);
			Boolean isSecure = (Boolean) ReflectionUtils.getFieldValueFromClass(httpOperations, httpOperations.getClass(), "isSecure", false);
			
			String scheme = "http";
			// A null isSecure (field unset) is treated the same as false, so the scheme stays
			// http.
			if (isSecure !=  null && isSecure){
				scheme = "https";
			}
			
			// The instanceof test also guards against a null uri.
			if (uri instanceof String && hostPort != null){
				try {
					// For example, "api:8443" gives host "api" and port "8443", while a plain
					// "api" leaves port null.
					String[] hostSplit = hostPort.split(":");
					String host = hostSplit[0];
					String port = null;
					if (hostSplit.length > 1){
						port = hostSplit[1];
					}
					String path = uri;
					String query = null;
					// For example, "/items?id=5" gives path "/items" and query "id=5"; without a
					// '?', the whole string is the path and query stays null.
					int queryIndex = uri.indexOf('?');
					if (queryIndex >= 0){
						path = uri.substring(0, queryIndex);
						query = uri.substring(queryIndex + 1);
					}
					if (port == null){
						// A port of -1 tells the URI constructor to leave the port out.
						return new URI(scheme, null, host, -1, path, query, null);
					} else {
						// A non-numeric port makes Integer.valueOf throw NumberFormatException, a
						// subclass of IllegalArgumentException, which the outer handler catches.
						return new URI(scheme, null, host, Integer.valueOf(port), path, query, null);
					}
				} catch (URISyntaxException e) {
					feedback.error(module, "Failed to resolve URI: " + e.getMessage());
					feedback.debug(module, "Failed to resolve URI: ", e);
				}
			}
		} 
		catch (IllegalArgumentException e) {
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
		} catch (InvocationTargetException e) {
			feedback.error(module, "Failed to resolve URI: " + e.getMessage());
			feedback.debug(module, "Failed to resolve URI: ", e);
		} catch (NoSuchFieldException e) {
			feedback.error(module, "Failed to resolve URI: " + e.getMessage());
			feedback.debug(module, "Failed to resolve URI: ", e);
		}
		return BackendProtocolsConstants.UNKNOWN_URI;
	}
}
