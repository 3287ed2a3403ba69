/*
 * Traces the start of frontend HTTP requests served through Netty by plugging a reflection-based
 * request helper into the inherited frontend start tracer. The tracer treats the invocation object
 * itself as the HTTP request and hands it to the helper. The helper resolves only the URI, by
 * calling the request's uri() method reflectively, and reports lookup failures on the agent's
 * module feedback channel. Every other request attribute comes back as null, and the two port
 * getters return 0. One helper is built per tracer in the constructor and reused for every traced
 * request.
 */
package com.dorratra.introscope.agent.spring.reactive;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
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

public class AsyncNettyHttpFrontendStartTracer extends AsyncHttpFrontendStartTracer {
	
	/**
	 * Created once in the constructor and returned unchanged by getHttpRequestHelper, so all
	 * requests seen by this tracer share one helper.
	 */
	private NettyHttpRequestHelper helper;
	
	public AsyncNettyHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// The feedback channel is taken from the agent at construction, so helper log output goes
		// wherever the agent's module feedback pointed at that moment.
		this.helper = new NettyHttpRequestHelper(agent.IAgent_getModuleFeedback());
	}

	@Override
	protected IHttpRequestHelper getHttpRequestHelper() {
		return helper;
	}

	@Override
	protected Object getHttpRequestObject(InvocationData inInvocationData) {
		// The traced object is passed on as the request, so the helper's uri() lookup runs
		// directly against the object returned by getInvocationObject.
		return inInvocationData.getInvocationObject();
	}
	
	/**
	 * NOTE: Returns null for all data elements except
	 * the URI
	 * 
	 * TODO: Add implementations for other methods as necessary
	 *
	 */
	public static class NettyHttpRequestHelper implements
		com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper {

		/**
		 * Channel that receives the error and debug entries written when the reflective uri() call
		 * fails.
		 */
		private final IModuleFeedbackChannel feedback;
		/**
		 * Tags every log entry from this helper with its own module name.
		 */
		private final Module module;
		
		NettyHttpRequestHelper(IModuleFeedbackChannel inFeedback) {
			this.module = new Module("NettyHttpRequestHelper");
			this.feedback = inFeedback;
		}
		
		/**
		 * The URI is available through the <tt>uri()</tt> method
		 * of the request object
		 */
		@Override
		public String getRequestURI(Object requestObject) {
			try {
				// The result is cast to String; a non-String return from uri() raises a
				// ClassCastException, which none of the catch blocks below handle.
				String host = (String) ReflectionUtils.invokeMethodOnObject(
					requestObject, 
					"uri", 
					true, 
					feedback);
				return host;
			} catch (SecurityException e) {
				// Each caught exception is logged twice: the message as an error and the full
				// exception at debug level. Control then falls through to return null.
				feedback.error(module, 
					new StringBuilder()
						.append("An error occurred while getting Netty HTTP frontend URI: ")
						.append(e.getMessage()).toString());
				feedback.debug(module, "Exception thrown: ", e);
			} catch (IllegalArgumentException e) {
				feedback.error(module, 
					new StringBuilder()
						.append("An error occurred while getting Netty HTTP frontend URI: ")
						.append(e.getMessage()).toString());
				feedback.debug(module, "Exception thrown: ", e);
			} catch (IllegalAccessException e) {
				feedback.error(module, 
					new StringBuilder()
						.append("An error occurred while getting Netty HTTP frontend URI: ")
						.append(e.getMessage()).toString());
				feedback.debug(module, "Exception thrown: ", e);
			} catch (InvocationTargetException e) {
				feedback.error(module, 
					new StringBuilder()
						.append("An error occurred while getting Netty HTTP frontend URI: ")
						.append(e.getMessage()).toString());
				feedback.debug(module, "Exception thrown: ", e);
			} catch (ReflectionLookupException e) {
				feedback.error(module, 
					new StringBuilder()
						.append("An error occurred while getting Netty HTTP frontend URI: ")
						.append(e.getMessage()).toString());
				feedback.debug(module, "Exception thrown: ", e);
			}
			
			// Reached only after a logged failure, so a null URI here means the lookup failed
			// rather than that uri() returned null.
			return null;
		}

		@Override
		public String getQueryString(Object request) {
			return null;
		}

		@Override
		public String getRequestedSessionId(Object request) {
			return null;
		}

		@Override
		public String getAttribute(Object request, String attrName) {
			return null;
		}

		@Override
		public String getContextPath(Object request) {
			return null;
		}

		@Override
		public String getRemoteUser(Object request) {
			return null;
		}

		@Override
		public String getMethod(Object request) {
			return null;
		}

		@Override
		public String getHeader(Object request, String name) {
			return null;
		}

		@Override
		public Enumeration getHeaderNames(Object request) {
			return null;
		}

		@Override
		public Object[] getCookies(Object request) {
			return null;
		}

		@Override
		public String getScheme(Object request) {
			return null;
		}

		@Override
		public int getRemotePort(Object request) {
			// Port getters return 0 where the other getters return null, because int cannot hold
			// null.
			return 0;
		}

		@Override
		public String getRemoteAddr(Object request) {
			return null;
		}

		@Override
		public String getServletPath(Object request) {
			return null;
		}

		@Override
		public String getServerName(Object request) {
			return null;
		}

		@Override
		public String getLocalAddr(Object request) {
			return null;
		}

		@Override
		public int getServerPort(Object request) {
			return 0;
		}

		@Override
		public String getProtocol(Object request) {
			return null;
		}

		@Override
		public BufferedReader getReader(Object request) {
			return null;
		}

		@Override
		public Map getParameterMap(Object request, String charSet) {
			return null;
		}

		@Override
		public Map getParameterMap(Object request) {
			return null;
		}

		@Override
		public String getCharacterEncoding(Object request) {
			return null;
		}

		@Override
		public Object getServerPortAsInteger(Object request) {
			return null;
		}

		@Override
		public String getSessionAttribute(Object session, String attrName) {
			return null;
		}

		@Override
		public String getSessionValue(Object session, String valName) {
			return null;
		}

		@Override
		public Set getKeySet() {
			return null;
		}

		@Override
		public Set getPostKeySet() {
			return null;
		}

		@Override
		public Set getExtraKeySet() {
			return null;
		}

		@Override
		public void setFeedback(IModuleFeedbackChannel inFeedback) {
		}
		
	}

}
