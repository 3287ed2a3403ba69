/*
 * Resolves the URI, HTTP method, status code and reason phrase of a traced web client call, using
 * reflection on the objects captured in InvocationData. The URI comes from the invoked client
 * object. The method comes from the first parameter. Status data comes from the return value, or
 * from the second parameter when the return value is null. Each public method logs and swallows
 * any failure except ThreadDeath, and answers with UNKNOWN_URI, null or -1 instead of throwing.
 */
package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

import java.net.URI;

public class ApacheCxfWebClientDataResolver implements HttpDataResolver {

    /**
     * Tag under which this resolver's errors and warnings are reported to the agent's module
     * feedback.
     */
    private static Module module = new Module("ApacheCxfWebClientDataResolver");
    /**
     * One shared stateless instance, handed out by getInstance since the constructor is private.
     */
    private static final HttpDataResolver instance = new ApacheCxfWebClientDataResolver();

    private ApacheCxfWebClientDataResolver() {
    }

    public static HttpDataResolver getInstance() {
        return instance;
    }

    @Override
    public URI getUri(IAgent agent, InvocationData data) {
        // Calls the client's getCurrentURI reflectively and returns the result only when it is a
        // java.net.URI; any other result falls through to UNKNOWN_URI.
        try {
            final Object client = getClientObject(data);
            Object url = determineURI(agent, client);
            if (url instanceof URI) {
                return (URI) url;
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so a stopped thread is not kept alive by the catch-all
            // below.
            throw td;
        } catch (Throwable t) {
            // Logging itself may fail, so that is guarded too; tracing must never break the traced
            // call.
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

    private Object determineURI(IAgent agent, Object client) throws Throwable {
        Object returnValue = null;
        if (client != null) {
            // Invoked with no arguments; a null result is replaced with UNKNOWN_URI below, so the
            // caller never sees null from this method.
            returnValue = ReflectionUtils.invokeMethodOnObject(client, "getCurrentURI", new Class[] {},
                    new Object[] {});
        } else {
            // A null client only warns and yields UNKNOWN_URI rather than throwing.
            agent.IAgent_getModuleFeedback().warn(module,
                    "determineURI : Expecting to find non-null request object");
        }

        return returnValue != null ? returnValue : BackendProtocolsConstants.UNKNOWN_URI;
    }

    @Override
    public String getHttpMethod(IAgent agent, InvocationData data) {
        String methodValueReturn = null;
        try {
            // The HTTP method is expected as the first invocation parameter; a missing or
            // non-String parameter leaves the result null.
            final Object httpMethod = data.getInvocationParameterAsObject(0);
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
            // The return value is preferred; when it is null, the second parameter is used as the
            // response instead.
            Object response = data.getInvocationReturnValueAsObject();
            if (response == null) {
                response = data.getInvocationParameterAsObject(1);
            }
            // A null status gives -1. A non-Integer status makes the cast throw
            // ClassCastException, which the catch also turns into -1.
            final Object statusCode = ReflectionUtils.invokeMethodOnObject(response, "getStatus", new Class[] {}, new Object[] {});
            if (statusCode == null) {
                return -1;
            }
            return ((Integer) statusCode).intValue();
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
            Object response = data.getInvocationReturnValueAsObject();
            if (response == null) {
                response = data.getInvocationParameterAsObject(1);
            }
            // Two reflective steps, getStatusInfo then getReasonPhrase. Null at the first step
            // gives null, and a non-String phrase fails the cast and also yields null.
            final Object statusType = ReflectionUtils.invokeMethodOnObject(response, "getStatusInfo", new Class[] {},
                    new Object[] {});
            if (statusType == null) {
                return null;
            }
            final Object reasonPhrase = ReflectionUtils.invokeMethodOnObject(statusType, "getReasonPhrase", new Class[] {},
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

    private Object getClientObject(final InvocationData data) {
        // The client is the object the traced method was invoked on, not one of its parameters.
        return data.getInvocationObject();
    }

}
