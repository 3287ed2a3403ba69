/*
 * Shared constants for the HTTP tracing code: default ports as strings and ints, protocol names,
 * fallback values used when a URI, text or status code cannot be resolved, characters treated as
 * illegal in metric names and URIs, and key prefixes under which traced HTTP details are stored.
 */
package com.dorratra.introscope.agent.trace;

import java.net.URI;

public interface KConstants
{

	String CORRELATION_ATTR_NAME = "CorID";

	String APACHE_HTTP_HOST_CLASS = "org.apache.http.HttpHost";
	
	String DEFAULT_HTTP_PORT = "80";

	String DEFAULT_HTTPS_PORT = "443";

	int DEFAULT_HTTP_PORT_INT = 80;

	int DEFAULT_HTTPS_PORT_INT = 443;

	String HTTP_PROTOCOL = "http";

	String HTTPS_PROTOCOL = "https";
	
	/**
	 * Fallback that the data resolvers return whenever a URI cannot be resolved, so callers always
	 * receive a non-null URI.
	 */
	URI UNKNOWN_URI = URI.create("http://unknown.com/unknown");

	String UNKNOWN = "Unknown";
	
	/**
	 * Returned as the status code when none can be read; -1 lies outside the range of real HTTP
	 * status codes.
	 */
	int UNKNOWN_STATUS_CODE = -1;
	
	char[] ILLEGAL_METRIC_CHARS = new char[] { '|' };

	char[] ILLEGAL_URI_CHARS = { '%', ' ' };

	/* HTTP Tracer based HTTP Tracing/MM prefixes */
	String URL_KEY_PREFIX = "HttpURI.Url.Key";

	String TYPE_KEY_PREFIX = "HttpURI.Type.Key";

	String PROTOCOL_KEY_PREFIX = "HttpURI.Protocol.Key";

	String HOST_KEY_PREFIX = "HttpURI.Host.Key";

	String PORT_KEY_PREFIX = "HttpURI.Port.Key";

	String PATH_KEY_PREFIX = "HttpURI.Path.Key";

	String QUERY_KEY_PREFIX = "HttpURI.Query.Key";

	String MethodAndPath_KEY_PREFIX = "HttpURI.MethodPath.Key";

	String URI_KEY_PREFIX = "HttpURI.Key";

	/*
	 * HTTP Tracer based HTTP Tracing prefix
	 */
	String URL_KEY_PREFIX_FOR_TT = "HttpURI.Url.TT.Key";

	String Method_KEY_PREFIX = "HttpURI.Method.Key";

	/*
	 * Apache Http Client Http Params Key
	 */
	String APACHE_HTTP_PARAM_HOST = "http.default-host";

	
}
