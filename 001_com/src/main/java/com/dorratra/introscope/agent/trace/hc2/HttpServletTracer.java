/*
 * Traces servlet invocations and names them as frontend components. initializeParameterLoader
 * registers hot configuration properties that push header, parameter, attribute, user-id and
 * synthetic-transaction settings into the shared "HttpServletTracerHC" loader context and into
 * static fields. For each invocation, ITracer_startTrace checks the thread's transaction cache,
 * optionally limits nesting depth, attaches servlet support (request helper, provider and lazy
 * parameter map) to the InvocationData, and delegates to the superclass when app naming is on.
 * ITracer_finishTrace mirrors those checks and clears the in-progress flags. getBlameKey and
 * getComponentName read the lazy map to build the blame key and the metric name.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.MetricPathUtils;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IEnhancedInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.urlgroup.URLMatchResult;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.adt.LazyMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationPropertySet;
import com.dorratra.util.properties.hot.StringListConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpServletTracer extends FrontendTracer implements IEnhancedInvocationDataParameterCallback
{
	private static final Object kNoBizTrx = new Object();

	/**
	 * set ignores the value it is given and instead recomputes fIsDebugEnabled from the agent's
	 * trace setting, so the debug flag follows log level changes. If no agent is available, the
	 * flag keeps its previous value.
	 */
	public static final class TraceLogConfigurationProperty extends StringSetConfigurationProperty
	{
		private TraceLogConfigurationProperty(String name, String descriptionKey, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer, IAgent agent)
		{
			super(name, descriptionKey, feedback, module, localizer);
		}

		public final void set(Object value)
		{
			try
			{
				HttpServletTracer.fIsDebugEnabled = AgentShim.getAgent().IAgent_getModuleFeedback().isTraceEnabled();
			}
			catch (AgentNotAvailableException e)
			{
			}
		}
	}

	private static final Module kModule = new Module("HttpServletTracerHC");

	protected static final String kHttpServletTracerLoaderContext = "HttpServletTracerHC";

	/** Flag whose purpose is to enable/disable app naming logic */
	protected boolean fDoAppNaming;

	protected String fCharEncoding;

	/**
	 * Static, so every newly constructed tracer overwrites the value shared by all instances.
	 */
	private static IAgent fAgent;

	/**
	 * When false, ITracer_startTrace and ITracer_finishTrace count nesting depth, and only calls
	 * up to traceDeepCount deep are traced.
	 */
	private boolean traceDeepCalls;
	private int traceDeepCount;

	/**
	 * Written by the configuration callbacks in initializeParameterLoader, already carrying the
	 * "httprequest.header." prefix.
	 */
	static volatile List sSyntheticHeaderParameterNames;
	static volatile String sSyntheticUserParameterName;

	static volatile String sSyntheticNodeName;
	static volatile String sNonSyntheticNodeName;

	final static String kServletContextInterfaceName = "javax.servlet.ServletContext";
	final static String kServletInterfaceName = "javax.servlet.Servlet";

	private static final String kLogConfigPropertyName = "introscope.agent.log.level.IntroscopeAgent";

	/**
	 * Read by HttpServletLazyMapProvider.warn to decide whether to emit debug output.
	 */
	static volatile boolean fIsDebugEnabled = false;

	public static final String kCharEncodingPropKey = "introscope.agent.charEncoding";
	protected static final String kTraceParamKey = "introscope.agent.HttpServletTracer.transactionTraceParameters";

	private static final String kTraceDeepCalls = "introscope.agent.HttpServletTracer.traceDeepCalls";
	private static final String kTraceDeepCount = "introscope.agent.HttpServletTracer.traceDeepCount";

	private static final int kDefaultTraceDeepCount = 5;

	private static String kAgentSyntheticTransactionTracerSyntheticNodeNameDefaultValue = "Synthetic Users";
	private static String kAgentSyntheticTransactionTracerNonSyntheticNodeNameDefaultValue = "Real Users";

	/**
	 * Registers every hot property with the agent's configuration manager, and each property's set
	 * callback writes into the shared loader context or a static field.
	 */
	public static void initializeParameterLoader(final IAgent agent)
	{
		final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

		final IStringLocalizer localizer = agent.IAgent_getStringLocalizer();

		ConfigurationManager cm = agent.IAgent_getConfigurationManager();

		ConfigurationProperty charEncoding =
				new ConfigurationProperty(kCharEncodingPropKey, null, null, null, false, true, feedback, kModule, localizer);
		cm.add(charEncoding);

		// Applies the current encoding value once, at registration time.
		LoaderContext.setCharEncoding(feedback, kHttpServletTracerLoaderContext, (String) charEncoding.getValue());

		final ConfigurationPropertySet directLoadHeaderParamsSet = new ConfigurationPropertySet()
		{
			public final void set()
			{
				// Collection values are flattened, other values are converted with toString, and
				// nulls are skipped. The result is one array holding all member values, so the
				// synthetic header names and the synthetic user name added to this set further
				// down are loaded as request headers too.
				List headerParamNames = new ArrayList();
				Iterator i = this.iterator();
				while (i.hasNext())
				{
					ConfigurationProperty cp = (ConfigurationProperty) i.next();
					Object value = cp.getValue();
					if (value != null)
					{
						if (value instanceof Collection)
						{
							headerParamNames.addAll((Collection) value);
						}
						else
						{
							headerParamNames.add(value.toString());
						}
					}
				}
				LoaderContext.setDirectLoadHeaderParams(feedback, kHttpServletTracerLoaderContext, (String[]) headerParamNames.toArray(new String[0]));
			}
		};

		directLoadHeaderParamsSet.add(
				new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.headers", new HashSet(), "Hot_Property_Configuration_Property", null,
						true, true, feedback, kModule, localizer));

		cm.add(
				new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.parameters", new HashSet(), "Hot_Property_Configuration_Property", null,
						true, true, feedback, kModule, localizer)
				{
					public final void set(Object value)
					{
						// The value is cast to a Set, matching the StringSetConfigurationProperty
						// that owns this callback.
						LoaderContext.setDirectLoadRequestParams(getFeedback(), kHttpServletTracerLoaderContext, (String[]) ((Set) value).toArray(new String[0]));
					}
				});

		cm.add(
				new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httprequest.attributes", new HashSet(), "Hot_Property_Configuration_Property",
						null, true, true, feedback, kModule, localizer)
				{
					public final void set(Object value)
					{
						LoaderContext.setDirectLoadRequestAttributes(getFeedback(), kHttpServletTracerLoaderContext, (String[]) ((Set) value).toArray(new String[0]));
					}
				});

		cm.add(
				new StringSetConfigurationProperty("introscope.agent.transactiontracer.parameter.httpsession.attributes", new HashSet(), "Hot_Property_Configuration_Property",
						null, true, true, feedback, kModule, localizer)
				{
					public final void set(Object value)
					{
						LoaderContext.setDirectLoadSessionAttributes(getFeedback(), kHttpServletTracerLoaderContext, (String[]) ((Set) value).toArray(new String[0]));
					}
				});

		ConfigurationPropertySet userIdMethodKeySet = new ConfigurationPropertySet()
		{
			public final void set()
			{
				// Method and key are passed together, so a change to either one resends both
				// current values.
				LoaderContext.setDirectLoadUserId(feedback, kHttpServletTracerLoaderContext, (String) getConfigurationProperty("introscope.agent.transactiontracer.userid.method").getValue(), (String) getConfigurationProperty("introscope.agent.transactiontracer.userid.key").getValue());
			}
		};

		userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.method", null, "Hot_Property_Configuration_Property", null,
				true, true, feedback, kModule, localizer));
		userIdMethodKeySet.add(new ConfigurationProperty("introscope.agent.transactiontracer.userid.key", null, "Hot_Property_Configuration_Property", null, true,
				true, feedback, kModule, localizer));
		cm.add(userIdMethodKeySet, true);

		directLoadHeaderParamsSet.add(
				new StringListConfigurationProperty("introscope.agent.synthetic.header.names", null, null, null, true, true, feedback, kModule, localizer)
				{
					public final void set(Object value)
					{
						List paramNames = null;
						if (value != null)
						{
							paramNames = new ArrayList();
							Iterator i = ((List) value).iterator();
							while (i.hasNext())
							{
								// For example, "X-Test" becomes "httprequest.header.X-Test". A
								// null value sets the static list to null.
								paramNames.add("httprequest.header." + i.next());
							}
						}
						HttpServletTracer.sSyntheticHeaderParameterNames = paramNames;
					}
				});

		directLoadHeaderParamsSet.add(
				new ConfigurationProperty("introscope.agent.synthetic.user.name", null, null, null, true, true, feedback, kModule, localizer)
				{
					public final void set(Object value)
					{
						// The same "httprequest.header." prefix is applied to the single
						// configured user header name.
						HttpServletTracer.sSyntheticUserParameterName = "httprequest.header." + (String) value;
					}
				});

		cm.add(
				new ConfigurationProperty("introscope.agent.synthetic.node.name", kAgentSyntheticTransactionTracerSyntheticNodeNameDefaultValue, null, null,
						true, true, feedback, kModule, localizer)
				{

					// A value is accepted only if MetricPathUtils reports it as a valid metric
					// path; the default is "Synthetic Users".
					public final boolean validate(Object value)
					{
						return MetricPathUtils.isValidMetricPath((String)value);
					}

					public final void set(Object value)
					{
						HttpServletTracer.sSyntheticNodeName = (String)value;
					}
				});

		cm.add(
				new ConfigurationProperty("introscope.agent.non.synthetic.node.name", kAgentSyntheticTransactionTracerNonSyntheticNodeNameDefaultValue, null,
						null, true, true, feedback, kModule, localizer)
				{

					public final boolean validate(Object value)
					{
						return MetricPathUtils.isValidMetricPath((String)value);
					}

					public final void set(Object value)
					{
						HttpServletTracer.sNonSyntheticNodeName = (String)value;
					}
				});

		cm.add(new TraceLogConfigurationProperty(kLogConfigPropertyName, null, null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer(), agent));

		// The header set is added last, after the synthetic header and user properties have joined
		// it.
		cm.add(directLoadHeaderParamsSet, true);
	}

	/**
	 * App naming is on by default. If "introscope.agent.blame.type" is set, naming stays on only
	 * when its value is "boundary". Any exception while reading properties turns naming off.
	 */
	public HttpServletTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;

		fDoAppNaming = true;
		try
		{
			String blameType = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.blame.type");
			if (blameType != null)
			{
				fDoAppNaming = blameType.equals("boundary");
			}

			fCharEncoding = agent.IAgent_getIndexedProperties().getProperty(kCharEncodingPropKey);
		}
		catch (Exception e)
		{
			getModuleFeedback().debug(e);
			fDoAppNaming = false;
		}

		traceDeepCalls = getIndexedProperties().getBooleanProperty(kTraceDeepCalls, true);
		traceDeepCount = getIndexedProperties().getIntProperty(kTraceDeepCount, kDefaultTraceDeepCount);
		// A zero or negative configured depth falls back to 5.
		if (traceDeepCount <= 0)
		{
			traceDeepCount = kDefaultTraceDeepCount;
		}
	}

	/** Determines if this tracer is reentrant safe
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	/**
	 * Returns without tracing unless the transaction cache reports downstream servlet tracing. It
	 * also skips a null invocation object or a class listed in getClassesToSkip, marking the call
	 * as skipped.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		TransactionCache tc = VirtualStack.getTransactionCache();
		if (!tc.isDownstreamServletTracing())
		{
			return;
		}

		Object invocationObject = data.getInvocationObject();
		if (invocationObject == null || getClassesToSkip().contains(invocationObject.getClass().getName()))
		{
			setSkippedClass();
			return;
		}

		if (!traceDeepCalls)
		{
			// The depth is incremented before the check, so the decrement in ITracer_finishTrace
			// balances it even when this call returns early. With a limit of 5, a sixth nested
			// call sees depth 6 and is not traced.
			tc.incrementStackDepth();

			if (tc.getStackDepthValue() > traceDeepCount)
			{
				return;
			}
		}

		// Servlet support must be attached before the in-progress flag is set and before the
		// superclass runs, because component naming reads the lazy map it creates.
		setServletSupport(fCharEncoding, getAgent(), data);

		tc.setServletTracingInProgress();

		ComponentTracer ct = getComponentTracer();
        if (ct != null)
        {
            ct.setInURLTracingContext();
        }

		// Registers this tracer so the two IInvocationDataParameterCallback methods below are
		// called for this invocation's parameters.
		data.setParameterCallback(this);
        if (fDoAppNaming)
        {
            super.ITracer_startTrace(tracerIndex, data);
        }
	}
	
	protected IServletRequestHelper getHttpServletRequestHelper(InvocationData invocationData, IAgent agent, Object request)
	{
		return ServletHelperFactory.getServletHelper(request, request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
	}
	
	protected Object getHttpRequestObject(InvocationData invocationData) 
	{
		// The request is taken to be the first invocation parameter; the result is null when the
		// call has no parameters.
		return invocationData.getInvocationParameterCount() > 0 ? invocationData.getInvocationParameterAsObject(0) : null;
	}
	
	protected Object getServletObject(InvocationData invocationData)
	{
		return invocationData.getInvocationObject();
	}

	/**
	 * Runs at most once per InvocationData because of the hasServletSupport check, and does
	 * nothing when there is no request. The helper is chosen by the request's class loader. A
	 * fresh cache map is shared between the provider and the InvocationData, and a URL match that
	 * carries its own encoding replaces the provider's encoding.
	 */
	public void setServletSupport(String charEncoding, IAgent agent, InvocationData data)
	{
		if (data.hasServletSupport())
		{
			return;
		}

		Object request = getHttpRequestObject(data);
		if (request == null)
		{
			return;
		}

		Object servlet = getServletObject(data);

		IServletRequestHelper helper = getHttpServletRequestHelper(data, agent, request);

		LoaderContext context = LoaderContext.getContext(kHttpServletTracerLoaderContext);

		Map cacheParameterMap = new HashMap();
		HashMap supportMap = new HashMap();
		LazyMap.ILazyMapProvider provider =
				new HttpServletLazyMapProvider(servlet, data, agent, cacheParameterMap, helper, charEncoding, context, request);
		LazyMap map = new HttpServletLazyMap(agent, helper, request, servlet, provider, supportMap, context.getAccessoryKeys());
		data.setServletSupport(request, servlet, helper, context, cacheParameterMap, provider, map);

		URLMatchResult matchResult = UrlGroupingProvider.doURLMatch(agent, cacheParameterMap, helper, request, data, charEncoding);

		if (matchResult != null && matchResult.getCharEncoding() != null)
		{
			String urlCharEncoding = matchResult.getCharEncoding();
			if (agent.IAgent_getModuleFeedback().isTraceEnabled())
			{
				agent.IAgent_getModuleFeedback().trace(kModule,
						"setCharEncoding: URL=" + UrlGroupingProvider.getURL(agent, helper, request) + ", charEncoding=" + urlCharEncoding);
			}
			((HttpServletLazyMapProvider) provider).setCharEncoding(urlCharEncoding);
		}
	}

	protected long getFilterEnablerBit()
	{
		return 4L;
	}

	/**
	 * Falls back to the plain component name when naming is off, has been abandoned, or the call
	 * has no parameters. Otherwise it builds an array with the app name at 0 and the port at 1,
	 * followed by the URL, business transaction and synthetic name in that order, each only if
	 * non-null. For example, with a URL and a synthetic name but no business transaction, the
	 * array has length 4 (URL at 2, synthetic name at 3), and bizTrxKeyId stays -1.
	 */
	protected Object getBlameKey(InvocationData data)
	{
		Object result = "Standard BlameKey";

		if (!fDoAppNaming || sHaveGivenUpGettingCompName || data.getInvocationParameterCount() <= 0)
		{
			return getComponentName(data);
		}

		if (!data.hasServletSupport())
		{
			setServletSupport(fCharEncoding, getAgent(), data);
		}

		InvocationData.ServletSupportClass support = data.getServletSupport();
		HttpServletLazyMap map = ((HttpServletLazyMap) support.servletParametersMap);
		IBizTrx bixTrxKey = (IBizTrx) data.get("BusinessTrxData");
		
		if (bixTrxKey != null)
		{
			VirtualStack.getTransactionCache().setBizTrx(bixTrxKey);
		}

		Object requestURI = map.get("Normalized URL");
		Object serverPortAsInteger = map.getServerPortAsInteger();
		Object servletContext = map.getServletContext();
		Object synthTrxKey = map.getSyntheticTransactionName();

		int bpckLen = 2;
		int requestURIIndex = -1;
		int bizTrxKeyIndex = -1;
		int synthTrxKeyIndex = -1;
		long bizTrxKeyId = -1;
		if (requestURI != null)
		{
			requestURIIndex = bpckLen++;
		}
		if (bixTrxKey != null)
		{
			bizTrxKeyIndex = bpckLen++;
		}
		if (synthTrxKey != null)
		{
			synthTrxKeyIndex = bpckLen++;
		}

		Object[] blameComponentKey = (Object[]) Array.newInstance(Object.class, bpckLen);

		String appName = ApplicationNameInfo.resolveApplicationName((String) servletContext);

		blameComponentKey[0] = appName;
		// This is a reference comparison: when the resolver returns a different object, the
		// resolved name is written back into the parameter map under "Application Name".
		if (appName != servletContext)
		{
			Map m = support.servletParametersMap;
			m.put("Application Name", appName);
		}
		blameComponentKey[1] = serverPortAsInteger;

		if (requestURIIndex > 0)
		{
			blameComponentKey[requestURIIndex] = requestURI;
		}
		if (bizTrxKeyIndex > 0)
		{
			blameComponentKey[bizTrxKeyIndex] = bixTrxKey;
			bizTrxKeyId = bixTrxKey.getId();
		}
		if (synthTrxKeyIndex > 0)
		{
			blameComponentKey[synthTrxKeyIndex] = synthTrxKey;
		}

		// Stores the support object in the thread's transaction cache along with the blame key.
		data.setServletSupportInTransactionCache(support);

		return ABlameComponent.getArrayInstance(blameComponentKey, bizTrxKeyId);
	}

	/**
	 * Repeats the skip checks from ITracer_startTrace. If no component name was recorded at this
	 * index, it returns without touching depth or flags.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		TransactionCache tc = VirtualStack.getTransactionCache();

		Object invocationObject = data.getInvocationObject();
		if (!tc.isDownstreamServletTracing() || invocationObject == null || getClassesToSkip().contains(invocationObject.getClass().getName()))
		{
			return;
		}

		String componentName = data.getComponentNameAt(tracerIndex);
		if (componentName == null)
		{
			return;
		}

		if (!traceDeepCalls)
		{
			tc.decrementStackDepth();

			// With a limit of 5, the call that entered at depth 6 decrements to 5 and returns
			// here, while the call at depth 5 decrements to 4 and is finished normally.
			if (tc.getStackDepthValue() >= traceDeepCount)
			{
				return;
			}
		}

		// The finally block clears the URL tracing context and the servlet-in-progress flag even
		// if the superclass throws.
		try
		{
			if (fDoAppNaming)
			{
				super.ITracer_finishTrace(tracerIndex, data);
			}
		}
		finally
		{
	        ComponentTracer ct = getComponentTracer();
	        if (ct != null)
	        {
	            ct.clearInURLTracingContext();
	        }

			tc.clearServletTracingInProgress();
		}
	}

	protected boolean isServletTracingInProgress()
	{
		return VirtualStack.getTransactionCache().isServletTracingInProgress();
	}

	/**
	 * Counts consecutive formatting failures and is reset to 0 after each success. At 100
	 * failures, sHaveGivenUpGettingCompName is set; because it is static, it disables URL naming
	 * for every instance, and names then come from formatParameterizedName.
	 */
	private static int sCompNameErrorCount = 0;
	private static final int sCompNameConsecutiveErrorThreshold = 100;
	protected static boolean sHaveGivenUpGettingCompName = false;

	protected String getComponentName(InvocationData data)
	{
		String result = null;

		if (fDoAppNaming && !sHaveGivenUpGettingCompName)
		{
			if (!data.hasServletSupport())
			{
				setServletSupport(fCharEncoding, getAgent(), data);
			}
			InvocationData.ServletSupportClass support = data.getServletSupport();

			Object request = support.request;
			if (request != null)
			{
				try
				{
					HttpServletLazyMap map = ((HttpServletLazyMap) support.servletParametersMap);
					String url = (String) map.get("Normalized URL");
					String appName = (String) map.get("Application Name");
					Object synthTrxName = map.getSyntheticTransactionName();

					StringBuilder sb = new StringBuilder();

					// For example, if the formatted name lacks "Frontends", app "shop", URL
					// "/cart" and no synthetic name give "Frontends|Apps|shop|URLs|/cart". A
					// synthetic name is inserted between the app and "|URLs|".
					String prefix = getFormattedName() + "|";
					if (!prefix.contains("Frontends"))
					{
						prefix = "Frontends|Apps|";
					}
					sb.append(prefix);

					sb.append(appName);
					if (synthTrxName != null)
					{
						sb.append("|");
						sb.append(synthTrxName);
					}
					sb.append("|URLs|");
					sb.append(url);

					result = sb.toString();

					sCompNameErrorCount = 0;
				}
				catch (ThreadDeath td)
				{
					throw td;
				}
				catch (Throwable t)
				{
					try
					{
						getModuleFeedback().error("An error occurred while formatting servlet metrics: " + t);
						getModuleFeedback().verbose(t);
					}
					catch (ThreadDeath td2)
					{
						throw td2;
					}
					catch (Throwable e2)
					{

					}

					sCompNameErrorCount++;
					if (sCompNameErrorCount >= sCompNameConsecutiveErrorThreshold)
					{
						sHaveGivenUpGettingCompName = true;
					}
				}
			}
		}

		if (result == null)
			result = formatParameterizedName(data);
		// Interned so that equal component names share one String instance.
		return result.intern();
	}

	/**
	 * Masking is applied to the lazy map before its entries are copied into the caller's
	 * parameters.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
	{
		if (!data.hasServletSupport())
		{
			setServletSupport(fCharEncoding, getAgent(), data);
		}
		HttpServletLazyMap result = ((HttpServletLazyMap) data.getServletSupport().servletParametersMap);

		UrlGroupingProvider.checkAndApplyURLTraceParamMasking(result);

		UrlGroupingProvider.checkAndApplyURLQueryTraceParamMasking(result);

		result.putAllParameters(parameters);

		super.IInvocationDataParameterCallback_addParameters(data, parameters);
	}

	public Map IInvocationDataParameterCallback_addParametersAndReturnMap(InvocationData data, Map parameters)
	{
		if (!data.hasServletSupport())
		{
			setServletSupport(fCharEncoding, getAgent(), data);
		}
		LazyMap result = data.getServletSupport().servletParametersMap;

		UrlGroupingProvider.checkAndApplyURLTraceParamMasking(result);

		UrlGroupingProvider.checkAndApplyURLQueryTraceParamMasking(result);

		// If the caller passed the lazy map itself, it is returned unchanged. Otherwise the
		// superclass result is handed to changeMap and the lazy map is returned in its place.
		if (result == parameters)
			return result;

		parameters = super.IInvocationDataParameterCallback_addParametersAndReturnMap(data, parameters);
		result.changeMap(parameters);
		return result;
	}

	static void debug_clearUserIDAccessor()
	{

	}

	public boolean canCacheInvocationData()
	{
		return false;
	}
}
