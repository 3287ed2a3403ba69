/*
 * Starts an asynchronous HTTP backend trace for Undertow and can add headers to the outgoing
 * request, working only through reflection. The constructor resolves the HttpString class and its
 * String constructor once, from the traced object's class loader. insertHttpRequestHeader then
 * reuses both to build header keys. A failure at either stage is logged as an error, with a debug
 * stack trace, and is not rethrown. Tracing therefore goes on without that header.
 */
package com.dorratra.introscope.agent.undertow;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AsyncUndertowHttpBackendStartTracer extends
        AsyncHttpBackendStartTracer {

    protected HttpDataResolver dataResolver = UndertowHttpClientDataResolver.getInstance();
    /**
     * Both are looked up once, in the constructor, and are shared by every later header insertion
     * on this tracer.
     */
    private Class<?> httpStringClass = null;
    private Constructor<?> httpStringConstructor = null; 
    
    
    public AsyncUndertowHttpBackendStartTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        try {
            // Loads HttpString through the traced object's own class loader, with initialization,
            // so it matches the class the request headers expect. sampleTracedObject must be
            // non-null, since getClass is called on it.
            httpStringClass = Class.forName("io.undertow.util.HttpString", true, sampleTracedObject.getClass().getClassLoader()); //$NON-NLS-1$
            // Only the public one-argument String constructor is wanted, because header keys
            // arrive as plain strings.
            httpStringConstructor = httpStringClass.getConstructor(String.class);
        } catch (ClassNotFoundException e) {
            feedback.error(module, "Failed to initialize header insertion: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to initialize header insertion: ", e); //$NON-NLS-1$
        } catch (SecurityException e) {
            feedback.error(module, "Failed to initialize header insertion: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to initialize header insertion: ", e); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            feedback.error(module, "Failed to initialize header insertion: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to initialize header insertion: ", e); //$NON-NLS-1$
        }
    }

    /**
     * Walks from the exchange in invocation parameter 0 to getRequest and then to
     * getRequestHeaders. It wraps the key in a new HttpString and calls add(HttpString, String) on
     * the header map.
     */
    protected void insertHttpRequestHeader(InvocationData data, String key, String value) {
        try {
            Object exchange = data.getInvocationParameterAsObject(0);
            Object request = ReflectionUtils.invokeMethodOnObject(exchange, "getRequest", new Class[] {}, new Object[] {}); //$NON-NLS-1$
            Object headers = ReflectionUtils.invokeMethodOnObject(request, "getRequestHeaders", new Class[] {}, new Object[] {}); //$NON-NLS-1$
            // The key must be an HttpString because add is looked up with HttpString, not String,
            // as its first parameter type.
            Object httpStringKey = httpStringConstructor.newInstance(key);
            ReflectionUtils.invokeMethodOnObject(headers, "add", new Class[] { httpStringClass, String.class }, new Object[] { httpStringKey, value }); //$NON-NLS-1$
        } catch (IllegalArgumentException e) {
            feedback.error(module, "Failed to insert header to request: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to insert header to request: ", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            feedback.error(module, "Failed to insert header to request: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to insert header to request: ", e); //$NON-NLS-1$
        } catch (SecurityException e) {
            feedback.error(module, "Failed to insert header to request: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to insert header to request: ", e); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            feedback.error(module, "Failed to insert header to request: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to insert header to request: ", e); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            feedback.error(module, "Failed to insert header to request: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to insert header to request: ", e); //$NON-NLS-1$
        } catch (InstantiationException e) {
            feedback.error(module, "Failed to insert header to request: " + e.getMessage()); //$NON-NLS-1$
            feedback.debug(module, "Failed to insert header to request: ", e); //$NON-NLS-1$
        }
    }
    
    
    /**
     * Asks the shared resolver for the method, which it reads from the request of the exchange in
     * parameter 0. The result is null when any reflective step fails or getMethod returns null.
     */
    protected String getHttpMethod(InvocationData data) {
        return dataResolver.getHttpMethod(getAgent(), data);
    }
}
