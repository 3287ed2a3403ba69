package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

public class ApacheHttpComponentsClientDataResolver implements HttpDataResolver {

	private static Module module = new Module("ApacheHttpComponentsClientDataResolver");
	private static final HttpDataResolver instance = new ApacheHttpComponentsClientDataResolver();

	private ApacheHttpComponentsClientDataResolver() {
	}

	public static HttpDataResolver getInstance() {
		return instance;
	}

	@Override
	public URI getUri(IAgent agent, InvocationData data) {
		try {

			Object req = getRequestObject(data);

			Object url = determineURI(agent, req);

			// A getURI result that is not a java.net.URI skips host resolution and yields
			// UNKNOWN_URI.
			if (url instanceof URI) {
				URI uri = (URI)url;

				if (uri.isAbsolute()) {
					return uri;
				}

				// Set the host URL as the prefix to the URI
				Object hostObject = getHostObject(data); // Try to find the HttpHost object passed in as parameter.
				if (hostObject == null) {					
					// Otherwise try to find the HttpParams object from the request parameter or otherwise the invocation object.
					Object params = ReflectionUtils.invokeMethodOnObject(req, "getParams", new Class[0], new Object[0]);
					if (params != null) {
						hostObject = resolveHostObject(params);
						// Try to find the HttpParams object from from the invocation object
						if (hostObject == null) {
							params = ReflectionUtils.invokeMethodOnObject(data.getInvocationObject(), "getParams", new Class[0], new Object[0]);
							hostObject = resolveHostObject(params);							
						}
					}
				}
				if (hostObject != null) {
					Object uriObj = ReflectionUtils.invokeMethodOnObject(hostObject, "toURI", new Class[0], new Object[0]);					
					if (uriObj != null) {
						return URI.create((String)uriObj + uri.toString());
					} else {
						// Without a host URI, the relative URI is returned as is.
						return uri;
					}
				} else {
					// Create an unknown URI, so a configured address mapping applies to this call.
					return BackendProtocolsConstants.UNKNOWN_URI;
				}
			}

		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				agent.IAgent_getModuleFeedback().error(module,
						"getURI : Unable to get URL for Apache Http components client");
				agent.IAgent_getModuleFeedback().verbose(t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable ewft) {
				// ignore
			}
		}
		// create an unknown URI, so a configured address mapping applies to this
		// call		
		return BackendProtocolsConstants.UNKNOWN_URI;		
	}
	
	/**
	 * Determine the URI from the HttpRequest passed in.
	 * 
	 * @param agent
	 * @param req
	 * @return the URI object found, or UNKNOWN_URI if none was found
	 * @throws Throwable
	 */
	private Object determineURI(IAgent agent, Object req)
			throws Throwable {
		// The result is never null. It is a URI, another getURI result, or UNKNOWN_URI.
		Object returnValue = null;

		if (req != null) {
			// Check for RequestLine (then String), else fall back to the direct URI
			Object requestLine = getRequestLine(agent, req);
			if (requestLine != null) {
				Object uri = ReflectionUtils.invokeMethodOnObject(requestLine, "getUri", new Class[0], new Object[0]);
				if (uri != null) {
					// convert string to URI to match rest of code path
					returnValue = URI.create(uri.toString());
				}
			} else {
				returnValue = ReflectionUtils.invokeMethodOnObject(req, "getURI", new Class[0], new Object[0]);
			}
		} else {
			agent.IAgent_getModuleFeedback().warn(module, "determineURI : Expecting to find non-null request object");
		}

		// create an unknown URI, so a configured address mapping applies to this
		// call		
		return returnValue != null ? returnValue : BackendProtocolsConstants.UNKNOWN_URI;
					
	}

	/**
	 * Given the request object passed in, try to find the type org.apache.http.RequestLine by
	 * drilling down through the request parameter. Return null if not found.
	 * <p>
	 * Note: BasicHttpRequest returns a BasicRequestLine.java
	 * <p>
	 * RequestLine is [String:Method], [String:URI], [ProtocolVersion:protocol]
	 * 
	 * @param req
	 * @return the object, or null
	 * @throws Throwable
	 */
	private Object getRequestLine(IAgent agent, final Object req) throws Throwable {    
		Object returnValue = null;

		if (req != null) {
			String className = req.getClass().getName();
			// Only extract the RequestLine if it's a basic http request
			if ("org.apache.http.message.BasicHttpRequest".equals(className)) {
				
				Object requestLine = ReflectionUtils.invokeMethodOnObject(req,
						"getRequestLine", new Class[0], new Object[0]);
				
				String requestLineClass = (requestLine != null) ? requestLine.getClass().getName() : null;
				// Any other request line type is ignored with a warning, and the caller falls back
				// to the request itself.
				if ("org.apache.http.message.BasicRequestLine".equals(requestLineClass)) {
					returnValue = requestLine;
				} else {
					agent.IAgent_getModuleFeedback().warn(module, "getRequestLine : Expecting to find org.apache.http.RequestLine object");
				}
			}
		}
		return returnValue;
	}

	@Override
	public String getHttpMethod(IAgent agent, InvocationData data) {
	    String methodValueReturn = null;
		try {
			Object req = getRequestObject(data);
			// Use the RequestLine object if available to extract the method, else use the request object from above
			Object requestLine = getRequestLine(agent, req);
			// getMethod is read from the request line when there is one, otherwise from the
			// request.
			Object reqToUse = requestLine != null ? requestLine : req;
			Object httpMethod = ReflectionUtils.invokeMethodOnObject(reqToUse, "getMethod", new Class[0],
					new Object[0]);
			if (httpMethod != null && httpMethod instanceof String) {
			    methodValueReturn = (String) httpMethod;
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				agent.IAgent_getModuleFeedback().error(module, "getHttpMethod() : Unable to get HTTP method");
				agent.IAgent_getModuleFeedback().verbose(t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
			    // ignore
			}
		}
        return methodValueReturn;
	}

	@Override
	public int getHttpStatusCode(IAgent agent, InvocationData data) {
		try {
			// The status comes from the response that the invocation returned, via its status
			// line. With no status line the result is -1.
			Object statusLine = ReflectionUtils.invokeMethodOnObject(data.getInvocationReturnValueAsObject(),
					"getStatusLine", new Class[0], new Object[0]);
			if (statusLine == null) {
				return -1;
			} else {
				Object responseCode = ReflectionUtils.invokeMethodOnObject(statusLine, "getStatusCode", new Class[0],
						new Object[0]);
				return ((Integer) responseCode).intValue();
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				agent.IAgent_getModuleFeedback().error(module, "getStatusCode() : Unable to get http status code");
				agent.IAgent_getModuleFeedback().verbose(t);
				return -1;
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
				return -1;
			}

		}
	}

	@Override
	public String getHttpStatusMessage(IAgent agent, InvocationData data) {
		try {
			Object statusLine = ReflectionUtils.invokeMethodOnObject(data.getInvocationReturnValueAsObject(),
					"getStatusLine", new Class[0], new Object[0]);
			if (statusLine == null) {
				return null;
			} else {
				Object reasonPhrase = ReflectionUtils.invokeMethodOnObject(statusLine, "getReasonPhrase",
						new Class[0], new Object[0]);
				return (String) reasonPhrase;
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				agent.IAgent_getModuleFeedback().error(module, "getReasonPhrase() : Unable to get http status message");
				agent.IAgent_getModuleFeedback().verbose(t);
				return null;
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
				return null;
			}

		}
	}

	/**
	 * The first parameter is either the request, or an HttpHost followed by the request as second parameter.
	 * @param data
	 * @return the request object
	 */
	private Object getRequestObject(InvocationData data) {
		Object reqObj = data.getInvocationParameterAsObject(0);
		// A string comparison instead of the instanceof operator is used
		// to check whether the argument is of type org.apache.http.HttpHost.
		if (reqObj == null || reqObj.getClass().getName().endsWith("apache.http.HttpHost")) {
			reqObj = data.getInvocationParameterAsObject(1);
		}
		return reqObj;
	}
	
	private Object getHostObject(InvocationData data) {
		Object hostObj = data.getInvocationParameterAsObject(0);
		if (hostObj != null && hostObj.getClass().getName().endsWith("apache.http.HttpHost")) {
			return hostObj;
		}
		return null;
	}
	
	/**
	 * Given the httpParams object passed in, try to find the type org.apache.http.HttpHost.
	 * Return null if not found.
	 * @param httpParams
	 * @return HttpHost object or null
	 */
	private Object resolveHostObject(final Object httpParams) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Reads the default host stored under the "http.default-host" parameter name. The result
		// is null when that parameter is absent.
		return ReflectionUtils.invokeMethodOnObject(httpParams, "getParameter", new Class[] {String.class}, new String[] {"http.default-host"});				
	}
}
