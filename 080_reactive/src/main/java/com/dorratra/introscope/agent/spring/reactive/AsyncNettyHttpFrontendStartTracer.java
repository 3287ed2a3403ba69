/*
 * Starts tracing of an incoming HTTP request on the Reactor Netty server and supplies the parent
 * with a request helper that reads Netty request data by reflection. For probes on onInboundNext,
 * it traces only when the inbound message is a DefaultHttpRequest. Otherwise it stores a skip flag
 * in the invocation data, which its own finish step and the frontend correlation tracer both
 * check, so neither does work for that message. The helper answers URI and header queries from the
 * invocation object and returns null or 0 for everything else.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Metric tracer for Reactor Reactive Http server (Netty server)
 */
public class AsyncNettyHttpFrontendStartTracer extends AsyncHttpFrontendStartTracer
{
	/**
	 * One helper is built per tracer and reused for every invocation. It holds only the feedback
	 * channel and its module, with no per-request state.
	 */
	private NettyHttpRequestHelper helper;
	
	public AsyncNettyHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedInvocationObject)
	{
		super(agent, parameters, probe, sampleTracedInvocationObject);
		helper = new NettyHttpRequestHelper(agent.IAgent_getModuleFeedback());
	}

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
        String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        // The message type is checked only for onInboundNext; every other probed method goes
        // straight to the parent.
        if (methodName.equals("onInboundNext")) {
            Object msg = data.getInvocationParameterAsObject(1);
            // The check is an exact class-name match, so any other class, including a subclass of
            // DefaultHttpRequest, is treated as skipped.
            if (!msg.getClass().getName().equals("io.netty.handler.codec.http.DefaultHttpRequest")) {
                // The flag lives in the InvocationData so that the later finish call, and the
                // correlation tracer reading the same key, can tell this invocation was never
                // started.
                data.put("AsyncNettyHttpFrontendStartTracer.skipped", true);
                return;
            }
        }
        super.ITracer_startTrace(tracerIndex, data);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
        // A null flag means start was not skipped. Only an explicit true suppresses the parent
        // finish, which keeps start and finish paired.
        Boolean skipped = (Boolean)data.get("AsyncNettyHttpFrontendStartTracer.skipped");
        if (skipped!=null && skipped) {
            return;
        }
        super.ITracer_finishTrace(tracerIndex, data);
    }

	protected IHttpRequestHelper getHttpRequestHelper(InvocationData data)
	{
		//Here we could decide either to return a different Helper instance or not,
		//according to some information from the invocation data. I'm not doing so
		//and i'm using always the same helper, but we can chance anytime if necessary
		return helper;
	}
    
    /**
     * The request object handed to the helper is the invocation object itself, so the helper
     * methods call uri() and requestHeaders() directly on it.
     */
    protected Object getHttpRequestObject(InvocationData data)
	{
		return data.getInvocationObject();
	}

	/**
	 * Adapts a Netty server request to the servlet-style helper interface. Only getRequestURI,
	 * getHeader and getHeaderNames read real data, each by reflection on the request object. Every
	 * other accessor returns null, or 0 for the ports, so callers must treat those values as
	 * unavailable.
	 */
	public static class NettyHttpRequestHelper extends BaseHttpRequestHelper implements IHttpRequestHelper
	{
		private final IModuleFeedbackChannel feedback;
		private final Module module = new Module("NettyHttpRequestHelper");
	
		NettyHttpRequestHelper(IModuleFeedbackChannel feedback)
		{
			this.feedback = feedback;
		}
	    
		/**
		 * getRequestedSessionId: Netty HTTP server adapter does not provide the HTTP session id.
		 */
		public String getRequestedSessionId(Object request)
		{
			return null;
		}
		
		/**
		 * Calls uri() on the request. Any listed reflection failure is logged as an error, with
		 * the full exception at debug level, and the method then returns null.
		 */
		public String getRequestURI(Object request)
		{
			try {
				//Reading and returning the URI from the Netty request object using its uri() method.
				String uri = (String) ReflectionUtils.invokeMethodOnObject(request, "uri",true, feedback);
				return uri;
			} catch (SecurityException e) {
				feedback.error(module, "An error occurred while getting Netty HTTP frontend URI: " + e.getMessage());
				feedback.debug(module, "Exception thrown: ", e);
			} catch (IllegalArgumentException e) {
				feedback.error(module, "An error occurred while getting Netty HTTP frontend URI: " + e.getMessage());
				feedback.debug(module, "Exception thrown: ", e);
			} catch (IllegalAccessException e) {
				feedback.error(module, "An error occurred while getting Netty HTTP frontend URI: " + e.getMessage());
				feedback.debug(module, "Exception thrown: ", e);
			} catch (InvocationTargetException e) {
				feedback.error(module, "An error occurred while getting Netty HTTP frontend URI: " + e.getMessage());
				feedback.debug(module, "Exception thrown: ", e);
			} catch (ReflectionLookupException e) {
				feedback.error(module, "An error occurred while getting Netty HTTP frontend URI: " + e.getMessage());
				feedback.debug(module, "Exception thrown: ", e);
			}
			
		    return null;
		}
		
		/**
		 * Not supported on netty
		 */
		public String getQueryString(Object request)
		{
		    return null;
		}
		
		/**
		 * Request attributes are not looked up; null signals none.
		 */
		public String getAttribute(Object request, String paramString)
		{
		    return null;
		}
		/**
		 * Not supported on Netty
		 */
		public String getContextPath(Object request)
		{
		    return null;
		}
		/**
		 * Not supported on Netty
		 */
		public String getRemoteUser(Object request)
		{
		    return null;
		}
		/**
		 * Not supported on Netty 
		 */
		public String getMethod(Object request)
		{
		    return null;
		}

		/**
		 * Works in two reflective steps: requestHeaders() returns the header container, then get
		 * is looked up by the parameter type name java.lang.String and called with the header
		 * name. Whatever get returns is cast to String. Failures are logged at debug level only,
		 * or not at all for lookup failures, and leave the result null.
		 */
		public String getHeader(Object request, String paramString)
		{
			String retVal = null;
			Object headers;
			try {
				headers = ReflectionUtils.invokeMethodOnObject(request, "requestHeaders", true, feedback);
				String[] parTypes = {"java.lang.String"};
				Object[] parValues = {paramString};
				retVal = (String) ReflectionUtils.invokeMethodOnObject(headers, "get",parTypes, parValues, true, feedback );
			} catch (IllegalArgumentException e) {	
				feedback.debug(module, "Exception thrown while getting header from Netty request: ", e);
			} catch (IllegalAccessException e) {
				feedback.debug(module, "Exception thrown while getting header from Netty request: ", e);
			} catch (InvocationTargetException e) {
				feedback.debug(module, "Exception thrown while getting header from Netty request: ", e);
			} catch (ReflectionLookupException e) {
				// lookup failures are ignored; no header value is returned
			}
		   
		   return retVal;
		}

		/**
		 * Builds the Enumeration the servlet-style interface expects by copying the Set from
		 * requestHeaders().names() into a Vector. Because it is a copy, later header changes do
		 * not show up in the enumeration.
		 */
		public Enumeration<String> getHeaderNames(Object request)
		{
			Object headers;
			Enumeration<String> result = null;
			try {
				headers = ReflectionUtils.invokeMethodOnObject(request, "requestHeaders", true, feedback);
				Set<String> headerNames = (Set<String>) ReflectionUtils.invokeMethodOnObject(headers, "names",true, feedback );
				// A null names set leaves the result null rather than an empty enumeration. Null
				// is also returned on any caught failure, so callers must handle it.
				if(headerNames != null)
					result = new Vector<String>(headerNames).elements();
			} catch (IllegalArgumentException e) {	
				feedback.debug(module, "Exception thrown while getting header from Netty request: ", e);
			} catch (IllegalAccessException e) {
				feedback.debug(module, "Exception thrown while getting header from Netty request: ", e);
			} catch (InvocationTargetException e) {
				feedback.debug(module, "Exception thrown while getting header from Netty request: ", e);
			} catch (ReflectionLookupException e) {
				// lookup failures are ignored; no header names are returned
			}
			 
		    return result;
		}
		/**
		 * Not supported on Netty
		 */
		public Object[] getCookies(Object request)
		{
		    return null;
		}
		
		/**
		 * Not supported on Netty
		 * @see com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper#getScheme(java.lang.Object)
		 */
		public String getScheme(Object request)
		{
			return null;
		}
	
		/**
		 * Not supported on Netty 
		 * @see com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper#getRemotePort(java.lang.Object)
		 */
		public int getRemotePort(Object request)
		{
			return 0;
		}
	
		/**
		 * Not supported on Netty
		 * @see com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper#getRemoteAddr(java.lang.Object)
		 */
		public String getRemoteAddr(Object request)
		{
			return null;
		}
	
		/**
		 * Not supported on Netty
		 * @see com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper#getServletPath(java.lang.Object)
		 */
		public String getServletPath(Object request)
		{
			return null;
		}
	
		/**
		 * Not supported on Netty
		 * @see com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper#getServerName(java.lang.Object)
		 */
		public String getServerName(Object request)
		{
			return null;
		}
	
		/**
		 * Not supported on Netty
		 * @see com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper#getLocalAddr(java.lang.Object)
		 */
		public String getLocalAddr(Object request)
		{
			return null;
		}
		
		/**
		 * Not supported on Netty
		 * @see com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper#getServerPort(java.lang.Object)
		 */
		public int getServerPort(Object request)
		{
			return 0;
		}
		
		/**
		 * Protocol, body reader, parameters, character encoding, the port as an object and session
		 * data are likewise unavailable and report null.
		 */
		public String getProtocol(Object request)
		{
			return null;
		}
	
		public BufferedReader getReader(Object request)
		{
			return null;
		}
	
		public Map getParameterMap(Object request, String method)
		{
			return null;
		}
	
		public Map getParameterMap(Object request)
		{
			return null;
		}
	
		public String getCharacterEncoding(Object request)
		{
			return null;
		}
	
		public Object getServerPortAsInteger(Object httpRequest)
		{
			return null;
		}
	
		public String getSessionAttribute(Object httpSession, String property)
		{
			return null;
		}
	
		public String getSessionValue(Object httpSession, String property)
		{
			return null;
		}
	}
}
