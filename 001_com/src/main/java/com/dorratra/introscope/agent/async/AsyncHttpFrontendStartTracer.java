package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.HttpRequestLazyMap;
import com.dorratra.introscope.agent.trace.hc2.HttpRequestLazyMapProvider;
import com.dorratra.introscope.agent.trace.hc2.HttpServletLazyMap;
import com.dorratra.introscope.agent.trace.hc2.HttpServletLazyMapProvider;
import com.dorratra.introscope.agent.trace.hc2.UrlGroupingProvider;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.CorrelationService;
import com.dorratra.introscope.agent.transactiontrace.ICorrelationParameterProvider;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.adt.LazyMap;
import com.dorratra.util.properties.AttributeListing;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * An AsyncFrontendStartTracer implementation designed for use with instrumented
 * Frontend's which are HTTP based. This tracer is responsible for implementing the
 * following requirements:
 * 
 *  - Provide support for detailed HTTP Details in Virtual Stack
 *  
 *  - Support creation of BF metrics for detailed HTTP as well as Aggregation
 */

public abstract class AsyncHttpFrontendStartTracer extends AsyncFrontendStartTracer
{
	/**
	 * These counters are shared by all instances. They count consecutive failures, and the count
	 * is reset to 0 on each success.
	 */
	private static int sCompNameErrorCount = 0;
	private static final int sCompNameConsecutiveErrorThreshold = 100;
	
	/**
	 * The blame key is the plain component name when there are no invocation parameters or no
	 * "BusinessTrxData" entry. Otherwise it is a composite of the component and the business
	 * transaction, keyed by that transaction's id.
	 */
	protected Object getBlameKey(InvocationData data)
	{
		String component = getComponentName(data);

		if (data.getInvocationParameterCount() > 0)
		{
			IBizTrx bixTrxKey = (IBizTrx) data.get("BusinessTrxData");
			if (null == bixTrxKey)
			{
				// no bizTrx data return just the component name
				return component;
			}
			long    bizTrxKeyId = bixTrxKey.getId();
			return ABlameComponent.getArrayInstance(new Object[] {component, bixTrxKey}, bizTrxKeyId);
		}
		return component;
	}

    private final String charEncoding;
	public AsyncHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		// The encoding is read once, at construction, and is passed to the URL normalization and
		// the lazy map providers.
		charEncoding = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.charEncoding");
	}
	
    /**
     * Returns the application name for this invocation, or null if it is unknown. We dont assume
     * HttpServlet signature here, consequently this location could be anywhere.
     * 
     * @param data The <code>InvocationData</code> for this stack element.
     *
     * @return the application name for this component
     */
    protected String getApplicationName(InvocationData data)
    {
        return null;
    }
    
    /**
     * Returns the helper used to read the HTTP request of this invocation.
     * 
     * @param data The <code>InvocationData</code> for this stack element.
     *
     * @return the HTTP request helper
     */
    protected abstract IHttpRequestHelper getHttpRequestHelper(InvocationData data);
	
    protected abstract Object getHttpRequestObject(InvocationData data);
    
    
    /**
     * Once set, this is never cleared in this class. Every instance then falls back to the
     * parameterized name.
     */
    static protected boolean sHaveGivenUpGettingCompName = false;
    
    /**
     * Returns the name of the frontend component if we are able to compute the normalized url and
     * we haven't given up. After too many consecutive failures no further attempts are made.
     * 
     * The frontend component is of the form Frontends|Apps|appName|URLs|normalizedUrlString
     *      
     * @param data The <code>InvocationData</code> for this stack element.
     *
     * @return computed component name, or the parameterized name on failure
     */
    protected String getFrontendNameForAsyncComponent(InvocationData data, String compName)
    {
        String formattedName = null;
        
        if (!sHaveGivenUpGettingCompName)       // obtain new formatted name
        {
            Object       request = getHttpRequestObject(data);
            IHttpRequestHelper helper = getHttpRequestHelper(data);
            
            if (request != null)
            {
                try
                {
                    // This scratch map is passed to getNormalizedURL and is not read afterwards
                    // here.
                    Map<String, String> urlEndPointMap = new HashMap<String, String>();
                    String normalizedUrlString = UrlGroupingProvider.getNormalizedURL(agent, urlEndPointMap, helper, request, data, charEncoding);
                    String contextPath = UrlGroupingProvider.getURL(agent, helper, request);
                           
                    String tracerAppName = this.getApplicationName(data);
                    String appName = ApplicationNameInfo.resolveApplicationName(tracerAppName);
                    // These entries are read back by ITracer_startTrace to decorate the component.
                    // "Context Path" holds the normalized URL and "URL" holds the result of
                    // getURL.
                    data.put("Application Name", appName);
                    data.put("Context Path", normalizedUrlString);
                    data.put("URL", contextPath);

                    StringBuilder fmtName = new StringBuilder();
                    String prefix = getFormattedName() + "|";
                    // This is a substring check. If the formatted name lacks "Frontends", the
                    // default prefix is used instead. For example, app "shop" and normalized URL
                    // "/cart" give "Frontends|Apps|shop|URLs|/cart".
                    if (!prefix.contains("Frontends"))
                    {
                        prefix = "Frontends|Apps|";
                    }
                    fmtName     .append(prefix); 
                    fmtName     .append(appName);
                    fmtName     .append("|");
                    fmtName     .append("URLs");
                    fmtName     .append("|");
                    fmtName     .append(normalizedUrlString);
                    formattedName = fmtName.toString();              
                    // A success resets the count, so only an unbroken run of failures leads to
                    // giving up.
                    sCompNameErrorCount = 0;
                }
                catch (ThreadDeath td)
                {
                    // ThreadDeath is rethrown so the catch of Throwable below does not swallow a
                    // thread stop.
                    throw td;
                }
                catch (Throwable err)
                {
                    // Failures while logging are ignored, so the failure is still counted below.
                    try
                    {
                        getModuleFeedback().error("An error occurred while formatting HTTP frontend metrics: " + err);
                        getModuleFeedback().verbose(err);
                    }
                    catch (ThreadDeath td2) {
                        throw td2;
                    }
                    catch (Throwable err2)
                    {
                        // Ignore this error
                    }

                      //if we have encountered too many errors, there is probably an irregularity and we want to give up
                    if (++sCompNameErrorCount >= sCompNameConsecutiveErrorThreshold)
                    {

                        // The 100th consecutive failure stops all further attempts, for every
                        // instance.
                        sHaveGivenUpGettingCompName = true;
                    }
                }

            }
        }
        
        // The fallback is also taken when the request is null or when attempts have been given up.
        if (formattedName == null)  // could not compute a full frontend name, fall back to the parameterized name
        {
            formattedName = formatParameterizedName(data);
        }
        // The name is canonicalized so that equal names share one pooled string.
        return CanonicalObjectPool.getCanonicalString(formattedName);
    }
    
    
    /**
     * HTTP support is set at most once per invocation. A servlet helper gets the invoked object as
     * the servlet plus a LoaderContext. Any other helper gets only the request, with null servlet
     * and context.
     */
    protected void setHttpSupport(InvocationData data, IHttpRequestHelper helper, Object request)
    {
        // check if this data isnt already servlet decorated, and that we have been given an httpreq object
        if (!data.hasServletSupport() && (request != null))
        {
            Map cacheParameterMap = new HashMap();
            HashMap attributeMap = new HashMap();
            // determine if this helper is an instance of a HttpServletHelper or if it is simply a HttpRequest Helper
            if (helper instanceof IServletRequestHelper)
            {
                IServletRequestHelper servletHelper = (IServletRequestHelper)helper;
                Object servlet = data.getInvocationObject();
                LoaderContext context = LoaderContext.getContext("AsyncHttpServletTracerHC");
                // construct a lazy map provider to treat like a servlet
                LazyMap.ILazyMapProvider provider = new HttpServletLazyMapProvider(servlet, data,
                        agent, cacheParameterMap, servletHelper, charEncoding, context, request);
                LazyMap llm = new HttpServletLazyMap(getAgent(), servletHelper, request, servlet, provider, attributeMap, context.getAccessoryKeys());                                
                // set the servlet support
                data.setServletSupport(request, servlet, servletHelper, context, cacheParameterMap, provider, llm);
            }
            else
            {
                // we may not have the servlet, so only use the request here.
                LazyMap.ILazyMapProvider provider = new HttpRequestLazyMapProvider(request, data,
                        agent, cacheParameterMap, helper, charEncoding);
                LazyMap llm = new HttpRequestLazyMap(getAgent(), helper, request, provider, attributeMap, new HashSet());   
                data.setServletSupport(request, null, helper, null, cacheParameterMap, provider, llm);    
            }
        }
    }
    
	/**
	 * The correlation id is resolved from the request headers first. HTTP support is then attached
	 * before the parent starts the trace, and the component is decorated afterwards.
	 */
	public void ITracer_startTrace(final int tracerIndex, final InvocationData data)
	{
		final Object request = this.getHttpRequestObject(data);
		final IHttpRequestHelper helper = this.getHttpRequestHelper(data);
		
		//locating and setting the correlation id back in the Invocation Data so it can be used later on
		CorrelationService.getInstance().getCorrelationId(data, 
				new ICorrelationParameterProvider()
				{
					public String getCorrelationParameter(String name)
                    {
						// The provider reads headers through the helper and request captured
						// above.
						return helper.getHeader(request, name);
					}

					public Map<String, String> getCorrelationParameterMap()
                    {
						Enumeration<String> names = helper.getHeaderNames(request);
						Map<String, String> result = new HashMap<String, String>();

						while(names.hasMoreElements())
                        {
							String name = names.nextElement();
							result.put(name, helper.getHeader(request, name));
						}

						return result;
					}

		}, true);

		// Runs before super.ITracer_startTrace, so the parent sees this data already carrying HTTP
		// support.
		setHttpSupport(data, helper, request);
		super.ITracer_startTrace(tracerIndex, data);

		// Decorate the ASYNC stack with detailed HTTP data.
		AsyncComponentInstance component = asyncStack.getComponentForDecorationWithParam(data, "Frontend component");
		// A null component means nothing is decorated. Each value below is copied only when its
		// key is present in the data.
		if (component != null )
		{
		    String appName = (String)data.get("Application Name");
		    if (appName != null)
		    {
		        component.putParameter("Application Name", appName);
		    }
			
		    String url = (String) data.get("Context Path");
			if (url != null) {
				component.putParameter("Context Path", url);
			}
			
			String fullUrl = (String) data.get("URL");
			if (fullUrl != null) {
				component.putParameter("URL", fullUrl);
			}

			IBizTrx bizTrx = (IBizTrx) data.get("BusinessTrxData");
			if (null != bizTrx) {
				String bizName = bizTrx.getBizFullName();
				if (bizName != null) {
					component.putParameter("Business Definition", bizName);
				}
				String bizTrxName = bizTrx.getBizTrxName();
				if (bizTrxName != null) {
					component.putParameter("EUM Business Transaction", bizTrxName);
				}
			}
			
			String carrier = (String) data.get("x-apm-bt.Carrier");
			if (carrier != null) {
				component.putParameter("x-apm-bt.Carrier", carrier);
			}
			String location = (String) data.get("x-apm-bt.Location");
			if (location != null) {
				component.putParameter("x-apm-bt.Location", location);
			}
			String device = (String) data.get("x-apm-bt.Device");
			if (device != null) {
				component.putParameter("x-apm-bt.Device", device);
			}
			String os = (String) data.get("x-apm-bt.OS Version");
			if (os != null) {
				component.putParameter("x-apm-bt.OS Version", os);
			}
			String connection = (String) data.get("x-apm-bt.Connection");
			if (connection != null) {
				component.putParameter("x-apm-bt.Connection", connection);
			}
			String sdk = (String) data.get("x-apm-bt.Identifier Version");
			if (sdk != null) {
				component.putParameter("x-apm-bt.Identifier Version", sdk);
			}
			String tenant = (String) data.get("x-apm-bt.Tenant");
			if (tenant != null) {
				component.putParameter("x-apm-bt.Tenant", tenant);
			}
			String appname = (String) data.get("x-apm-bt.Application Name");
			if (appname != null) {
				component.putParameter("x-apm-bt.Application Name", appname);
			}

			 // Only Boolean.TRUE adds this parameter. A false or absent value adds nothing.
			 Boolean downstreamBT = (Boolean)data.get("Passthrough External BT");
			 if ((downstreamBT != null) && downstreamBT) {
				    component.putParameter("Passthrough External BT", "true");
			 }
			
			String experienceSource = (String) data.get("ATTR_ExperienceSource");
			if (experienceSource != null) {
				component.putParameter("ATTR_ExperienceSource", experienceSource);
			}
		}
	}
}
