/*
 * Answers LazyMap lookups for one HTTP request by matching the key string and querying the helper
 * against the stored request on each call. The only cache involved is cacheParameterMap, which is
 * handed to UrlGroupingProvider for the normalized URL. The key set comes from the helper. The
 * fields are volatile, and reset rebinds the provider to another request and clears that cache.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.util.adt.LazyMap;

import java.util.Map;
import java.util.Set;

public final class HttpRequestLazyMapProvider implements LazyMap.ILazyMapProvider {
    
    /**
     * Being volatile, values written by reset are visible to threads that read them afterwards.
     */
    private volatile InvocationData data;
    private volatile IAgent agent;
    private volatile Map cacheParameterMap;
    private volatile IHttpRequestHelper helper;
    private volatile String charEncoding;
    private volatile Object request;
    /**
     * Taken once from the constructor's agent, this controller is not replaced when reset supplies
     * a different agent.
     */
    private TransactionTraceController ttc;

    public HttpRequestLazyMapProvider(Object aRequest,
                                      InvocationData aData,
                                      IAgent anAgent,
                                      Map aCacheParameterMap,
                                      IHttpRequestHelper aHelper,
                                      String aCharEncoding)
    {
        data = aData;
        agent = anAgent;
        cacheParameterMap = aCacheParameterMap;
        helper = aHelper;
        charEncoding = aCharEncoding;
        request = aRequest;
        ttc = agent.IAgent_getTransactionTraceController();
    }


    public void warn(String message) {
        // Despite the method name, messages go out at debug level and only while
        // HttpServletTracer.fIsDebugEnabled is set.
        if (HttpServletTracer.fIsDebugEnabled) {
            agent.IAgent_getModuleFeedback().debug(message);
        }
    }
    
    public Set getKeySet() {
        return helper.getKeySet();
    }
    
    public String getCharEncoding() {
        return charEncoding;
    }
    
    public void setCharEncoding(String aCharEncoding) {
        charEncoding = aCharEncoding;
    }
    
    public Object get(Object key) {
        // The key must be non-null, because key.equals would otherwise throw NullPointerException.
        if (key.equals("Normalized URL")) {
            return UrlGroupingProvider.getNormalizedURL(agent, cacheParameterMap, helper, request, data, charEncoding);
        } else if (key.equals("Session ID")) {
            // Session ID yields null whether or not propagation is enabled.
            if (!ttc.isSessionIdPropagationEnabled()) {
                return null;
            }
            return null;
        } else if (key.equals("Context Path")) {
            return helper.getContextPath(request); 
        } else if (key.equals("Scheme")) {
            return helper.getScheme(request);
        } else if (key.equals("Server Port")) {
            // The port is returned as a String, for example 8080 becomes "8080". String-only
            // consumers such as putAllParameters therefore keep it.
            return Integer.toString(helper.getServerPort(request));
        } else if (key.equals("Remote Client Address")) {
            return helper.getRemoteAddr(request);
        } else if (key.equals("Server Name")) {
            return helper.getServerName(request);
        } else if (key.equals("URL")) {
            return helper.getRequestURI(request);
        } else if (key.equals("URL Query")) {
            return helper.getQueryString(request);
        } else if (key.equals("Refering URL")) {
            // The value comes from the standard Referer request header.
            return helper.getHeader(request, "Referer");
        } else if (key.equals("HTTP Method")) {
            return helper.getMethod(request);
        } else if (key.equals("introscope.agent.HttpServletTracer.headerParameters")) {
            // This key, along with the XWTG and cookie keys, returns a Map rather than a String.
            return helper.getHeaderParamMap(request);
        } else if (key.equals("XWTG")) {
            return helper.getXWTGParamMap(request);
        } else if (key.equals("introscope.agent.HttpServletTracer.cookieParameters")) {
            return helper.getCookieMap(request);
        } else if (key.equals("x-apm-bt")) {
            return helper.getExternalbtParamter(request);
        } else if (key.equals("x-apm-bt")) {
            return helper.getBRTMbtParamter(request);
        } else {
            // Unknown keys return null, so the lazy map finds no value for them.
            return null;
        }
    }

    

    void reset(InvocationData aData, IAgent anAgent, IHttpRequestHelper aHelper, String aCharEncoding, Object aRequest) {
        data = aData;
        agent = anAgent;
        helper = aHelper;
        charEncoding = aCharEncoding;
        request = aRequest;
        // The cache map object is kept and only emptied, so a normalized URL computed for the
        // previous request is never returned for the new one.
        cacheParameterMap.clear();
    }
}
