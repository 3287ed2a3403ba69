/*
 * Resolves HTTP client data for Undertow backend tracing through reflection on invocation data:
 * the request URI, the method, and the response status code and message. A single shared instance
 * serves every tracer and formatter. Request data comes from the exchange in invocation parameter
 * 0. The peer address and the response come from the invoked object. Each reflective failure is
 * logged as an error plus a debug stack trace, then turned into a fallback result: UNKNOWN_URI,
 * null or -1.
 */
package com.dorratra.introscope.agent.undertow;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

public class UndertowHttpClientDataResolver implements HttpDataResolver {
    private static final Module module = new Module(
            "UndertowClientDataResolver"); //$NON-NLS-1$

    /**
     * Created eagerly when the class loads. The private constructor keeps this the only instance,
     * and since the class has no instance fields, concurrent tracers can share it.
     */
    private static final HttpDataResolver instance = new UndertowHttpClientDataResolver();

    private UndertowHttpClientDataResolver() {
        // private constructor
    }

    public static HttpDataResolver getInstance() {
        return instance;
    }

    public URI getUri(IAgent agent, InvocationData data) {
        // Fetched from the agent on each call rather than stored, because the singleton has no
        // agent of its own.
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        try {
            Object connection = data.getInvocationObject();
            
            // The invoked object here is treated as the connection, so its peer address identifies
            // the backend being called.
            Object address = ReflectionUtils.invokeMethodOnObject(connection, "getPeerAddress", true, feedback); //$NON-NLS-1$ 
            
            String host = null;
            // The port stays 80 and the host stays null whenever the peer address is not an
            // InetSocketAddress, including when it is null.
            int port = 80;
            
            if (address instanceof InetSocketAddress) {
                InetSocketAddress socketAddress = (InetSocketAddress) address;
                port = socketAddress.getPort();
                // getHostName can trigger a reverse name lookup when the address was created from
                // a raw IP.
                host = socketAddress.getHostName();
            }
            
            // The path comes from the request in parameter 0, not from the connection that
            // supplied the address.
            Object req = getRequestObject(data, feedback);
            
            // Every URI built here uses the http scheme, whatever the connection actually uses.
            String schema = "http"; //$NON-NLS-1$
            
            Object path = ReflectionUtils.invokeMethodOnObject(req, "getPath", true, feedback); //$NON-NLS-1$
            
            // A null path skips URI building and falls through to UNKNOWN_URI, as a caught failure
            // does.
            if (path != null) {
                return new URI(schema, null, host, port, path.toString(), null,
                             null);
            }
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        } catch (ReflectionLookupException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        } catch (URISyntaxException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        }
        // Shared fallback for both a null path and every caught exception, so callers never
        // receive null from getUri.
        return BackendProtocolsConstants.UNKNOWN_URI;
    }

    /**
     * Reads the request from the exchange in invocation parameter 0. After logging a reflective
     * failure it returns null, and callers pass that null straight into their next reflective
     * call.
     */
    private Object getRequestObject(InvocationData data, IModuleFeedbackChannel feedback) {
        try {
            Object exchange = data.getInvocationParameterAsObject(0);
            Object request = ReflectionUtils.invokeMethodOnObject(exchange, "getRequest", true, feedback); //$NON-NLS-1$
            return request;
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP request: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP request: ", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP request: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP request: ", e); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP request: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP request: ", e); //$NON-NLS-1$
        } catch (ReflectionLookupException e) {
            feedback.error(module, "Failed to resolve HTTP request: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP request: ", e); //$NON-NLS-1$
        }
        
        
        return null;
    }
    
    /**
     * Reads the response from the invoked object rather than from a parameter, and returns null
     * after logging a reflective failure.
     */
    private Object getResponseObject(InvocationData data, IModuleFeedbackChannel feedback) {
        try {
            Object exchange = data.getInvocationObject();
            Object response = ReflectionUtils.invokeMethodOnObject(exchange, "getResponse", true, feedback); //$NON-NLS-1$
            return response;
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP response: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP response: ", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP response: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP response: ", e); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP response: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP response: ", e); //$NON-NLS-1$
        } catch (ReflectionLookupException e) {
            feedback.error(module, "Failed to resolve HTTP response: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP response: ", e); //$NON-NLS-1$
        }
        
        return null;
    }


    /**
     * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpMethod(com.dorratra.introscope.agent.IAgent,
     *      com.dorratra.introscope.agent.trace.InvocationData)
     */
    public String getHttpMethod(IAgent agent, InvocationData data) {
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        // Stays null unless getMethod returns a non-null object, whose toString then becomes the
        // result.
        String methodResult = null;
        try {
           Object req = getRequestObject(data, feedback);
           Object method = ReflectionUtils.invokeMethodOnObject(req, "getMethod", true, feedback); //$NON-NLS-1$
           if (method != null) {
               methodResult = method.toString();
           }
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        } catch (ReflectionLookupException e) {
            feedback.error(module, "Failed to resolve HTTP method: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP method: ", e); //$NON-NLS-1$
        }
        
        return methodResult;
    }

    

    /**
     * Returns the response code when getResponseCode yields an Integer; for example, a boxed 404
     * gives 404. A null result, a non-Integer result and every caught failure give -1, so callers
     * must read -1 as unknown.
     */
    public int getHttpStatusCode(IAgent agent, InvocationData data) {
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        
        try {
            Object response = getResponseObject(data, feedback);
            Object status = ReflectionUtils.invokeMethodOnObject(response, "getResponseCode", true, feedback); //$NON-NLS-1$
            if (status == null || !(status instanceof Integer)) {
                return -1;
            }
            return ((Integer) status).intValue();
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP status code: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP status code: ", e); //$NON-NLS-1$
            return -1;
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP status code: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP status code: ", e); //$NON-NLS-1$
            return -1;
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP status code: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP status code: ", e); //$NON-NLS-1$
            return -1;
        } catch (ReflectionLookupException e) {
            feedback.error(module, "Failed to resolve HTTP status code: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP status code: ", e); //$NON-NLS-1$
            return -1;
        }
    }

    /**
     * Reads getStatus from the response and casts it to String. A null result means no message:
     * either getStatus returned null or a reflective step failed.
     */
    public String getHttpStatusMessage(IAgent agent, InvocationData data) {
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        
        try {
            Object response = getResponseObject(data, feedback);
            Object status = ReflectionUtils.invokeMethodOnObject(response, "getStatus", true, feedback); //$NON-NLS-1$
            if (status == null) {
                return null;
            }
            return (String) status;
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to resolve HTTP status reason: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP status reason: ", e); //$NON-NLS-1$
            return null;
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to resolve HTTP status reason: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP status reason: ", e); //$NON-NLS-1$
            return null;
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to resolve HTTP status reason: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP status reason: ", e); //$NON-NLS-1$
            return null;
        } catch (ReflectionLookupException e) {
            feedback.error(module, "Failed to resolve HTTP status reason: " + e.getMessage());  //$NON-NLS-1$
            feedback.debug(module, "Failed to resolve HTTP status reason: ", e); //$NON-NLS-1$
            return null;
        }
    }

}
