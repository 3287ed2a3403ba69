/*
 * Resolves the URI, HTTP method, status code and reason phrase of a traced HTTP client call,
 * working only through reflection and class-name checks. The request is taken from the first
 * invocation parameter, or from the second when the first is missing or a host object. The URI
 * comes from a BasicRequestLine when the request exposes one, otherwise from the request's getURI.
 * A relative URI is made absolute by finding a host: first the host parameter, then the
 * http.default-host parameter of the request, then that of the invoked client. Status code and
 * reason phrase are read from the return value's status line, and every public method logs and
 * swallows failures except ThreadDeath.
 */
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
    /**
     * Stateless shared singleton; the private constructor forces use of getInstance.
     */
    private static final HttpDataResolver instance = new ApacheHttpComponentsClientDataResolver();

    private ApacheHttpComponentsClientDataResolver() {
    }

    public static HttpDataResolver getInstance() {
        return instance;
    }

    @Override
    public URI getUri(IAgent agent, InvocationData data) {
        try {
            final Object req = getRequestObject(data);
            Object url = determineURI(agent, req);
            if (url instanceof URI) {
                // Handle relative URIs by prefixing them with the target host
                final URI uri = (URI) url;
                // An absolute URI is already complete and needs no host lookup.
                if (uri.isAbsolute()) {
                    return uri;
                }
                // Host lookup order: the HttpHost parameter, then the request's params, then the
                // invoked client's params. The client is only consulted when the request returned
                // non-null params that held no default host.
                Object hostObject = getHostObject(data);
                if (hostObject == null) {
                    Object params = ReflectionUtils.invokeMethodOnObject(req, "getParams", new Class[] {},
                            new Object[] {});
                    if (params != null) {
                        hostObject = resolveHostObject(params);
                        if (hostObject == null) {
                            params = ReflectionUtils.invokeMethodOnObject(data.getInvocationObject(),
                                    "getParams", new Class[] {},
                                    new Object[] {});
                            hostObject = resolveHostObject(params);
                        }
                    }
                }
                // Without a host the relative path cannot be placed, so the URI is reported as
                // unknown.
                if (hostObject == null) {
                    return BackendProtocolsConstants.UNKNOWN_URI;
                }
                Object uriObj = null;
                try {
                    uriObj = ReflectionUtils.invokeMethodOnObject(hostObject, "toURI", new Class[] {},
                            new Object[] {});
                    if (uriObj == null) {
                        return uri;
                    }
                    return URI.create(((String) uriObj) + uri.toString());
                } catch (NoSuchMethodException exNSM) {
                    // Fall back to getURI when the host object has no toURI method
                    uriObj = ReflectionUtils.invokeMethodOnObject(hostObject, "getURI", new Class[] {},
                            new Object[] {});
                    if (uriObj != null) {
                        return (URI) uriObj;
                    }
                    return uri;
                }
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so thread termination is never absorbed by the catch-all.
            throw td;
        } catch (Throwable t) {
            // Logging failures are swallowed as well, so the traced call is never affected.
            try {
                agent.IAgent_getModuleFeedback().error(module,
                        "getURI : Unable to get URL for Apache Http components client");
                agent.IAgent_getModuleFeedback().verbose(t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
                // Swallow all
            }
        }
        return BackendProtocolsConstants.UNKNOWN_URI;
    }

    /**
     * Returns a URI built from the request line's getUri string when one is available, otherwise
     * whatever the request's getURI returns. A null result becomes UNKNOWN_URI.
     */
    private Object determineURI(final IAgent agent, final Object req) throws Throwable {
        Object returnValue = null;
        if (req != null) {
            final Object requestLine = getRequestLine(agent, req);
            if (requestLine != null) {
                final Object uri = ReflectionUtils.invokeMethodOnObject(requestLine, "getUri", new Class[] {},
                        new Object[] {});
                if (uri != null) {
                    returnValue = URI.create(uri.toString());
                }
            } else {
                // Reached when the request is not a BasicHttpRequest, or when its request line is
                // not a BasicRequestLine.
                returnValue = ReflectionUtils.invokeMethodOnObject(req, "getURI", new Class[] {},
                        new Object[] {});
            }
        } else {
            agent.IAgent_getModuleFeedback().warn(module,
                    "determineURI : Expecting to find non-null request object");
        }

        return returnValue != null ? returnValue : BackendProtocolsConstants.UNKNOWN_URI;
    }

    /**
     * Returns the request line only for an exact BasicHttpRequest whose line is an exact
     * BasicRequestLine. The classes are matched by full name, so subclasses and other
     * implementations get null.
     */
    private Object getRequestLine(final IAgent agent,
            final Object req) throws Throwable {
        Object returnValue = null;
        if (req != null) {
            // Handle request parsing through lower level RequestLine object if available
            // Classes are compared by name
            final String className = req.getClass().getName();
            if ("org.apache.http.message.BasicHttpRequest".equals(className)) {
                final Object requestLine = ReflectionUtils.invokeMethodOnObject(req, "getRequestLine", new Class[] {},
                        new Object[] {});
                final String requestLineClass = requestLine != null ? requestLine.getClass().getName() : null;
                if ("org.apache.http.message.BasicRequestLine".equals(requestLineClass)) {
                    returnValue = requestLine;
                } else {
                    // The request was a BasicHttpRequest but its line was null or of another
                    // class; the caller then falls back to the request object itself.
                    agent.IAgent_getModuleFeedback().warn(module,
                            "getRequestLine : Expecting to find org.apache.http.RequestLine object");
                }
            }
        }
        return returnValue;
    }

    @Override
    public String getHttpMethod(IAgent agent, InvocationData data) {
        String methodValueReturn = null;
        try {
            final Object req = getRequestObject(data);
            final Object requestLine = getRequestLine(agent, req);

            // getMethod is read from the request line when present, otherwise from the request. A
            // null or non-String result leaves the method null.
            final Object reqToUse = requestLine != null ? requestLine : req;
            final Object httpMethod = ReflectionUtils.invokeMethodOnObject(reqToUse, "getMethod", new Class[] {},
                    new Object[] {});
            if (httpMethod != null && httpMethod instanceof String) {
                methodValueReturn = (String) httpMethod;
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                agent.IAgent_getModuleFeedback().error(module,
                        "getHttpMethod() : Unable to get HTTP method");
                agent.IAgent_getModuleFeedback().verbose(t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
                // Swallow all
            }
        }
        return methodValueReturn;
    }

    @Override
    public int getHttpStatusCode(IAgent agent, InvocationData data) {
        try {
            // HttpResponse.getStatusLine().getStatusCode()
            final Object statusLine = ReflectionUtils.invokeMethodOnObject(data.getInvocationReturnValueAsObject(),
                    "getStatusLine", new Class[] {}, new Object[] {});
            if (statusLine == null) {
                return -1;
            }
            final Object responseCode = ReflectionUtils.invokeMethodOnObject(statusLine, "getStatusCode", new Class[] {},
                    new Object[] {});
            return ((Integer) responseCode).intValue();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                agent.IAgent_getModuleFeedback().error(module,
                        "getStatusCode() : Unable to get http status code");
                agent.IAgent_getModuleFeedback().verbose(t);
                // Swallow this exception
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
                // Swallow all
            }
            return -1;
        }
    }

    @Override
    public String getHttpStatusMessage(IAgent agent, InvocationData data) {
        try {
            // HttpResponse.getStatusLine().getReasonPhrase()
            final Object statusLine = ReflectionUtils.invokeMethodOnObject(data.getInvocationReturnValueAsObject(),
                    "getStatusLine", new Class[] {}, new Object[] {});
            if (statusLine == null) {
                return null;
            }
            final Object reasonPhrase = ReflectionUtils.invokeMethodOnObject(statusLine, "getReasonPhrase", new Class[] {},
                    new Object[] {});
            return (String) reasonPhrase;
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                agent.IAgent_getModuleFeedback().error(module,
                        "getReasonPhrase() : Unable to get http status message");
                agent.IAgent_getModuleFeedback().verbose(t);
                // Swallow this exception
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
                // Swallow all
            }
            return null;
        }
    }

    private Object getRequestObject(final InvocationData data) {
        // Handles both call shapes: (request, ...) and (host, request, ...). A null first
        // parameter, or one whose class name ends with apache.http.HttpHost, moves the lookup to
        // the second parameter. The suffix test also matches that class under another package
        // prefix.
        Object reqObj = data.getInvocationParameterAsObject(0);
        if (reqObj == null || reqObj.getClass().getName().endsWith("apache.http.HttpHost")) {
            reqObj = data.getInvocationParameterAsObject(1);
        }
        return reqObj;
    }

    private Object getHostObject(final InvocationData data) {
        // Only a first parameter recognised as an HttpHost by the same name suffix counts as the
        // target host; otherwise null.
        Object hostObj = data.getInvocationParameterAsObject(0);
        if (hostObj != null && hostObj.getClass().getName().endsWith("apache.http.HttpHost")) {
            return hostObj;
        }
        return null;
    }

    private Object resolveHostObject(Object httpParams)
            throws NoSuchMethodException, SecurityException,
            IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // Reads the "http.default-host" entry through getParameter(String); the result is used as
        // a host object and may be null.
        return ReflectionUtils.invokeMethodOnObject(httpParams, "getParameter",
                new Class<?>[] { String.class }, new String[] { "http.default-host" });
    }

}
