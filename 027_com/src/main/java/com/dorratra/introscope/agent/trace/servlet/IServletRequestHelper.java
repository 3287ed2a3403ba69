/*
 * Extends the HTTP request helper with access to servlet config, context, resources, sessions and
 * stored request bodies, each taking its target as a plain Object.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public interface IServletRequestHelper extends IHttpRequestHelper
{

	Object getServletConfig(Object target);
	Object getServletContext(Object target);
	String getServletName(Object target);
	String getServletContextName(Object target);
	String safeGetServletContextName(Object target);
	String safeGetServletContextStringIdentifier(Object target, Object servlet);
	InputStream getResourceAsStream(Object target, String resourcePath);
	/**
	 * A resource path that cannot form a URL surfaces as MalformedURLException.
	 */
	URL getResource(Object target, String resourcePath) throws MalformedURLException;
	String getRealPath(Object target, String path);
	/**
	 * Unlike the other methods, the create flag comes before the target.
	 */
	Object getSession(boolean create, Object target);
	String getId(Object target);
	String getApplicationName(Object request, Object servletContext);
	Object get(Object request, Object response, Map parameterMap, LoaderContext context, Object historyFeedback, String datapoint);
	/**
	 * Builds an input stream over previously stored request bytes. It is returned as Object, and
	 * the call may throw IOException.
	 */
	Object getServletInputStream(Object target, byte[] storedRequest) throws IOException;
	Object getStoredRequestStream(Object target);
	
}
