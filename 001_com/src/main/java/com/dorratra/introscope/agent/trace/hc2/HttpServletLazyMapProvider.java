/*
 * Supplies per-request values to a LazyMap used in servlet tracing. get resolves "Normalized URL"
 * through UrlGroupingProvider and "Application Name" through the request helper, and it returns
 * null for "Session ID" when session ID propagation is off. Every other key goes to the helper
 * along with the shared cache map and the current character encoding. The tracer builds one
 * provider per request and may replace its encoding after URL matching. reset rebinds all request
 * state and empties the cache map, so values cached for an earlier request are not reused.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.util.adt.LazyMap;

import java.util.Map;
import java.util.Set;

public final class HttpServletLazyMapProvider implements LazyMap.ILazyMapProvider

{

	private volatile Object servlet;
	private volatile InvocationData data;
	private volatile IAgent agent;
	private volatile Map cacheParameterMap;
	private volatile IServletRequestHelper helper;
	private volatile String charEncoding;
	private volatile LoaderContext context;
	private volatile Object request;
	private TransactionTraceController ttc;

	public HttpServletLazyMapProvider(Object servlet, InvocationData data, IAgent agent, Map cacheParameterMap,
									  IServletRequestHelper helper, String charEncoding, LoaderContext context, Object request)
	{
		this.servlet = servlet;
		this.data = data;
		this.agent = agent;
		this.cacheParameterMap = cacheParameterMap;
		this.helper = helper;
		this.charEncoding = charEncoding;
		this.context = context;
		this.request = request;
		// Read once from the agent at construction; reset does not refresh it.
		ttc = this.agent.IAgent_getTransactionTraceController();
	}

	public void warn(String string)
	{
		if (HttpServletTracer.fIsDebugEnabled)
		{
			agent.IAgent_getModuleFeedback().debug(string);
		}
	}

	public Set getKeySet()
	{
		return helper.getKeySet();
	}

	public String getCharEncoding()
	{
		return charEncoding;
	}

	public void setCharEncoding(String charEncoding)
	{
		this.charEncoding = charEncoding;
	}

	public Object get(Object key)
	{
		// The key must be non-null, because equals is called on it. When propagation is enabled,
		// "Session ID" falls through to the helper like any other key.
		if (key.equals("Normalized URL"))
		{
			return UrlGroupingProvider.getNormalizedURL(agent, cacheParameterMap, helper, request, data, charEncoding);
		}
		else if (key.equals("Application Name"))
		{
			return getServletContextName(agent, helper, request, servlet);
		}
		else if (key.equals("Session ID"))
		{
			if (!ttc.isSessionIdPropagationEnabled())
			{
				return null;
			}
		}

		return helper.get(request, servlet, cacheParameterMap, context, key, charEncoding);
	}

	void reset(Object servlet, InvocationData data, IAgent agent, IServletRequestHelper helper, String charEncoding,
			   LoaderContext context, Object request)
	{
		this.servlet = servlet;
		this.data = data;
		this.agent = agent;
		this.helper = helper;
		this.charEncoding = charEncoding;
		this.context = context;
		this.request = request;
		cacheParameterMap.clear();
	}

	/**
	 * An empty application name becomes "rootContext". Any Throwable except ThreadDeath is logged
	 * and yields "UnknownApp". ThreadDeath is rethrown so a thread stop is not swallowed, and
	 * failures while logging are ignored so the fallback value is still returned.
	 */
	private static String getServletContextName(IAgent agent, IServletRequestHelper helper, Object request, Object servlet)
	{
		String result;
		try
		{
			result = helper.getApplicationName(request, servlet);
			if (result != null && result.equals(""))
			{
				result = "rootContext";
			}
			return result;
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().verbose(t);
				agent.IAgent_getModuleFeedback().error("An error occurred getting the application name: " + t);
			}
			catch (ThreadDeath td2)
			{
				throw td2;
			}
			catch (Throwable e2)
			{

			}

			return "UnknownApp";
		}
	}
}
