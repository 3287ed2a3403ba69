/*
 * Adapts the HTTP frontend start tracer to servlets whose first parameter is the request, and
 * traces an entry only while the transaction cache allows downstream servlet tracing.
 * ITracer_startTrace checks that flag and that the request supports async processing, then clears
 * the flag before handing off to the parent. ITracer_finishTrace sets the flag again after the
 * parent finishes. Entries that arrive while the flag is off return early and are not traced.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IServlet3RequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.util.properties.AttributeListing;

/**
 * Servlet implementation of Asynchronous Http Frontend Start Tracer
 */
public class AsyncHttpServletFrontendStartTracer extends AsyncHttpFrontendStartTracer
{
    public AsyncHttpServletFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    protected String getApplicationName(InvocationData data)
    {
        Object servlet = data.getInvocationObject();
        Object request = data.getInvocationParameterAsObject(0);
        // Parameter 0 must be a non-null request, because its class loader picks the helper; a
        // null request throws NullPointerException here.
        IServletRequestHelper helper = ServletHelperFactory.getServletHelper(request, request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
        return helper.getApplicationName(request, servlet);
    }
    
    protected IHttpRequestHelper getHttpRequestHelper(InvocationData data)
    {
        Object request = data.getInvocationParameterAsObject(0);
        return ServletHelperFactory.getServletHelper(request, request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
    }  
    
    protected Object getHttpRequestObject(InvocationData data)
    {
        return data.getInvocationParameterAsObject(0);
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        TransactionCache tc = VirtualStack.getTransactionCache();
         // When the flag is off, for example because an earlier entry got past the checks below,
         // this entry is skipped; an aborted transaction found at this point is torn down first.
         if (!tc.isDownstreamServletTracing())
         {
             // Make sure the transaction is still valid
             if (tc.isTransactionAborted())
             {
                 feedback.error(module, "Detected aborted transaction in start trace. This should not happen. Tearing down transaction.");
                 VirtualStack.tearDown();
             }
             return;
         }

         // If async is not supported for this request, just return.
         if (!isAsyncSypported(data)) return;           
         
         // Suppress servlet tracing until this servlet finishes
         tc.disableDownstreamServletTracing();
         // The flag is already cleared when the wrapper check below returns, so a Tomcat
         // ApplicationHttpRequest entry leaves downstream servlet tracing disabled without
         // starting a trace.
         Object request = data.getInvocationParameterAsObject(0);
         String name = request.getClass().getName();
         
         // Skip Tomcat's dispatch request wrappers
         if (name.contains("org.apache.catalina.core.ApplicationHttpRequest"))
         {
            return;
         }
         super.ITracer_startTrace(tracerIndex, data);
    }
    
    
    // Checks whether the request supports asynchronous processing.
    private boolean isAsyncSypported(InvocationData data)
    {
        IHttpRequestHelper helper = getHttpRequestHelper(data);
        // Only a Servlet 3 helper can answer; any other helper counts as not async-capable, so the
        // request is skipped before the flag is touched.
        if (helper instanceof IServlet3RequestHelper)
        {
            IServlet3RequestHelper helper3 = (IServlet3RequestHelper)helper;
            return helper3.isAsyncSupported(getHttpRequestObject(data));
        }
        return false;
        
    }
    
    /**
     * Uses the same helper test as isAsyncSypported but asks whether async processing has started
     * on the request; it returns false when the helper is not a Servlet 3 helper.
     */
    protected boolean isAsyncStarted(InvocationData data)
    {
        IHttpRequestHelper helper = getHttpRequestHelper(data);
        if (helper instanceof IServlet3RequestHelper)
        {
            IServlet3RequestHelper helper3 = (IServlet3RequestHelper)helper;
            Object request = getHttpRequestObject(data);
            return helper3.isAsyncStarted(request);
        }
        return false;
    }
    
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	
        TransactionCache tc = VirtualStack.getTransactionCache();
        String componentName = data.getComponentNameAt(tracerIndex);
        // With no component name at this index, the method returns before the parent finish and
        // before re-enabling, so the flag stays as it was.
        if (null == componentName) return;
        
        super.ITracer_finishTrace(tracerIndex, data);
        
        // Re-enable the servlet entrance tracing so that we can catch the next servlet event.
        tc.enableDownstreamServletTracing();
    }
}
