package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.UrlGroupingProvider;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public abstract class AsyncHttpFrontendStartTracer extends AsyncFrontendStartTracer
{
	public AsyncHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
	    super(agent, parameters, probe, sampleTracedObject);
	    charEncoding = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.charEncoding");
	}

	protected abstract IHttpRequestHelper getHttpRequestHelper(InvocationData elementData);

	protected abstract Object getHttpRequestObject(InvocationData elementData);

	/**
	 * These are static and shared by all instances. After 100 consecutive failures the give-up
	 * flag is set and never cleared, so every instance falls back to formatParameterizedName. A
	 * success resets the count.
	 */
	private static int sCompNameErrorCount = 0;
	private static final int sCompNameConsecutiveErrorThreshold = 100;
	private final String charEncoding;
	protected static boolean sHaveGivenUpGettingCompName = false;
	
	protected String getApplicationName(InvocationData elementData)
	{
		return null;
	}

	@Override
	protected String getFrontendNameForAsyncComponent(InvocationData elementData, final String defaultName)
	{
		String name = null;
		
		// If we've had enough errors, we're just going to use the default name.
		if (!sHaveGivenUpGettingCompName)
		{
			final Object request = getHttpRequestObject(elementData);
			final IHttpRequestHelper helper = getHttpRequestHelper(elementData);
			
			if (request != null)
			{
				try
				{
					final Map<String, String> parameterMap = new HashMap<String, String>();
					final String url = UrlGroupingProvider.getNormalizedURL(agent, parameterMap, helper, request, elementData, charEncoding);
					
					// We'd like to display application name in frontend. Default projected application name for back ends
					// should be the frontend application name when available.
					String tracerAppName = getApplicationName(elementData);
					String appName = ApplicationNameInfo.resolveApplicationName(tracerAppName);
					
					// Then be sure to include it in the invocation data.
					elementData.put("Application Name", appName);
					
					final StringBuilder sb = new StringBuilder();
					
					// Get the prefix from the formatted name
					String prefix = getFormattedName() + "|";
					
					// For correct naming, the prefix should contain "Frontends".  If it does not,
					// fall back on the default prefix.
					if (!prefix.contains("Frontends"))
						prefix = "Frontends|Apps|";
					
					sb.append(prefix);
						
					// Append the application name into the naming of the component.
					sb.append(appName);
	
					sb.append("|URLs|");
					
					sb.append(url);
					
					name = sb.toString();
					
					sCompNameErrorCount = 0;
				}
				catch (ThreadDeath td)
				{
					// ThreadDeath must propagate. Any other throwable only counts toward the
					// give-up threshold.
					throw td;
				}
				catch (Throwable t)
				{
					try
					{
						getModuleFeedback().error("An error occurred while formatting HTTP frontend metrics: " + t);
						getModuleFeedback().verbose(t);
					}
					catch (ThreadDeath td)
					{
						throw td;
					}
					catch (Throwable t2) { }
					
					++sCompNameErrorCount;
					
					// Don't retry hundreds of times...
					if (sCompNameErrorCount >= sCompNameConsecutiveErrorThreshold)
						sHaveGivenUpGettingCompName = true;
				}
			}
		}
		
		// Used when naming was given up, the request was null, or building the URL name failed.
		if (null == name)
		{
			name = formatParameterizedName(elementData);
		}

		// Canonicalised so that equal names share one instance.
		return CanonicalObjectPool.getCanonicalString(name);
	}

	@Override
	public void ITracer_startTrace(int ts, InvocationData data)
	{
		final IHttpRequestHelper helper = getHttpRequestHelper(data);
		// Reads the "CorID" header added by AsyncHttpBackendStartTracer. The CorrelationId is not
		// kept, so any effect comes from its constructor, and it happens before super starts the
		// trace.
		final String correlationId = helper.getHeader(getHttpRequestObject(data), "CorID");
		if (null != correlationId)
		{
			new CorrelationId(correlationId, true);
		}

		super.ITracer_startTrace(ts, data);

		// Present only if the URL-based naming stored it for this data.
		String appName = (String)data.get("Application Name");
		if ( appName != null )
		{
			asyncStack.decorateComponentWithParam(data, "Application Name", appName, "Frontend component");
		}
	}
}
