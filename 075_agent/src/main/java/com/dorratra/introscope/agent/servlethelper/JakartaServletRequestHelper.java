/*
 * Reads request, session, servlet and context data from Jakarta Servlet objects that the agent
 * holds only as Object, casting each one to its Jakarta type. The central get method turns a
 * configured key string into a value. Named keys map to simple getters, prefixed keys go through
 * accessors from the LoaderContext, and parameter keys fill a caller-owned map lazily from the
 * query string. getPostParameterMap compares the container's parameter map with that query map to
 * isolate values that came from the body. storeStream copies the whole request body into a
 * per-thread, identity-keyed map, which getStoredRequestStream later reads back. Application names
 * come from the context name or the context path.
 */
package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.introscope.agent.servlet.WilyJakartaServletInputStream;
import com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IDirectParameterAccessor;
import com.dorratra.introscope.agent.trace.servlet.IServlet3RequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.server.MetricNameUtils;
import com.dorratra.util.adt.WeakIdentityHashMap;

import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JakartaServletRequestHelper extends BaseHttpRequestHelper implements IServlet3RequestHelper
{

    /**
     * Per-thread store of captured request bodies. getStorageMap casts its value to
     * WeakIdentityHashMap, so keys match by request identity and each thread has its own map.
     */
    private static final ThreadLocal kPostMaps = new PostMaps();
    static {
     
        // Adds to the inherited key sets the same literal keys that get handles, so callers
        // reading getKeySet and getPostKeySet see them.
        keySet.add("Session ID");
        keySet.add("Application Name");
        keySet.add("User ID");

        postKeySet.add("introscope.agent.HttpServletTracer.postParameters");

    }

    /**
     * Returns the attribute's toString, or null when the attribute is unset, so non-String
     * attributes come back as text.
     */
    public String getAttribute(Object object, String name) {

        Object result = ((HttpServletRequest)object).getAttribute(name);

            if (result != null)
                return result.toString();

            return null;
           
    }

    public String getCharacterEncoding(Object object) {

        return ((HttpServletRequest)object).getCharacterEncoding();

    }

    /**
     * An unsupported encoding is ignored apart from a debug message, so the request keeps its
     * previous encoding.
     */
    public void setCharacterEncoding(Object object, String encodingType) {

        try {

            HttpServletRequest request = ((HttpServletRequest)object);
            request.setCharacterEncoding(encodingType);
            if(fFeedback != null && fFeedback.isDebugEnabled()) {
                fFeedback.debug("setCharacterEncoding sets encoding type to be:" + encodingType);
            }
        }
        catch (UnsupportedEncodingException ex) {

            if(fFeedback != null && fFeedback.isDebugEnabled()) {
                fFeedback.debug("setCharacterEncoding fails for:" + encodingType + ex.getMessage());
            }
        }
    }

    public String getContextPath(Object object) {

        return ((HttpServletRequest)object).getContextPath();
    }

    public Object[] getCookies(Object object) {

        return ((HttpServletRequest)object).getCookies();

    }

    public String getHeader(Object object, String headerName) {

        return ((HttpServletRequest)object).getHeader(headerName);

    }

    public Enumeration<String> getHeaderNames(Object object) {

        return ((HttpServletRequest)object).getHeaderNames();

    }

    public String getLocalAddr(Object object) {

        return ((HttpServletRequest)object).getLocalAddr();
    }

    public String getMethod(Object object) {
        
        return ((HttpServletRequest)object).getMethod();
    }

    /**
     * Builds parameters from the query string only, never from the body. If the request declares
     * no encoding and parEncoding is given, parEncoding is set on the request first. For example,
     * a request encoding of null with parEncoding ISO-8859-1 sets ISO-8859-1, and
     * getSafeCharacterEncoding then returns ISO-8859-1 for decoding. Any failure during parsing or
     * logging yields an immutable empty map.
     */
    public Map getParameterMap(Object request, String parEncoding) {

        String requestEncoding = getCharacterEncoding(request);
        if(fFeedback != null && fFeedback.isDebugEnabled())
        {	        
            fFeedback.debug("getParameterMap: URI=" + getRequestURI(request) + ", parEncoding=" + parEncoding + ", requestEncoding=" + requestEncoding);
        }    	
		if(parEncoding != null && requestEncoding == null)
        {
		   setCharacterEncoding(request, parEncoding);
        }
	    String queryString = getQueryString(request);
	    Map localMap = new HashMap();
	
	    try {
	
	        String encoding = getSafeCharacterEncoding(request,parEncoding);
	        TomcatUtil.parseParameters(localMap,queryString,encoding);
	        // Debug output joins each key's values with semicolons, so the values a and b log as
	        // a;b. The loop expects String[] values in the map.
	        if(queryString != null && fFeedback != null && fFeedback.isDebugEnabled())
	        {
	            fFeedback.debug("getParameterMap: query string-" + queryString + " encoding-" + encoding + " request type-" + request.getClass().toString());
	            Set<Map.Entry<String,String[]>> mapEntries = localMap.entrySet();
	            Iterator<Map.Entry<String,String[]>> it = mapEntries.iterator();
	
	            while(it.hasNext())
	            {
	                Map.Entry<String,String[]> currEntry = it.next();
	                String[] values = currEntry.getValue();
	                String valuesString = null;
	
	                for(String currValue:values)
	                {
	                    if(valuesString == null)
	                        valuesString = currValue;
	                    else
	                        valuesString = valuesString.concat(";"+currValue);
	                }
	                fFeedback.debug("getParameterMap: key-" + currEntry.getKey() + " value-" + valuesString);
	            }
	        }
	    } catch (Throwable t) {
            
	    	// Collections.EMPTY_MAP cannot be modified, so callers must not write into a map
	    	// returned from this path.
	    	localMap = Collections.EMPTY_MAP;
	    }
	    
	    return localMap;
    }

    /**
     * Unlike the two-argument overload, this returns the container's own map, which includes form
     * parameters from a POST body.
     */
    public Map getParameterMap(Object request) {

        return ((HttpServletRequest)request).getParameterMap();

    }

    public String getProtocol(Object object) {

        return ((HttpServletRequest)object).getProtocol();
    }

    public String getQueryString(Object object) {

        return ((HttpServletRequest)object).getQueryString();

    }

    /**
     * An IOException yields null, so callers must handle a null reader.
     */
    public BufferedReader getReader(Object object) {

        try {

            return ((HttpServletRequest)object).getReader();

        } catch (IOException e) {

            return null;

        }

    }

    public String getRemoteAddr(Object object) {

        return ((HttpServletRequest)object).getRemoteAddr();

    }

    public int getRemotePort(Object object) {

        return ((HttpServletRequest)object).getRemotePort();

    }

    public String getRemoteUser(Object object) {

        return ((HttpServletRequest)object).getRemoteUser();

    }

    public String getRequestURI(Object object) {

        return ((HttpServletRequest)object).getRequestURI();

    }

    public String getRequestedSessionId(Object request) {
    
        return ((HttpServletRequest)request).getRequestedSessionId();

    }

    public String getScheme(Object object) {

        return ((HttpServletRequest)object).getScheme();

    }

    public String getServerName(Object object) {

        return ((HttpServletRequest)object).getServerName();

    }

    public int getServerPort(Object object) {

        return ((HttpServletRequest)object).getServerPort();

    }

    public String getServletPath(Object object) {

        return ((HttpServletRequest)object).getServletPath();

    }

    /**
     * With create set to false, this returns null when the request has no session.
     */
    public Object getSession(boolean create, Object request) {

        return ((HttpServletRequest)request).getSession(create);

    }

    /**
     * Anything that is not a Servlet, such as a Filter, gives null; the naming code depends on
     * that.
     */
    public Object getServletConfig(Object servlet) 
    {
        if (servlet instanceof Servlet)
            return ((Servlet)servlet).getServletConfig();
        
        return null;
    }

    public Object getServletContext(Object object) {

        return ((ServletConfig)object).getServletContext();

    }

    public String getServletName(Object object) {

        return ((ServletConfig)object).getServletName();

    }

    public String getServletContextName(Object object) {

        return ((ServletContext)object).getServletContextName();

    }

    /**
     * Expects a ServletConfig, not a ServletContext. A null config or a wrong type throws inside
     * the try and yields null.
     */
    public String safeGetServletContextName(Object object) {

        String result = null;
        try {

            Object servletContext = getServletContext(object);
            ServletContext sc = (ServletContext)servletContext;
            result = sc.getServletContextName();
            return result;
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Prefers the context's display name. Without one, it uses the context path minus its leading
     * slash, so /shop becomes shop and an empty root path stays empty.
     */
    public String safeGetServletContextStringIdentifier(Object request, Object servletconfig) {

        String result = null;
        result = safeGetServletContextName(servletconfig);

        if(result == null) 
        {
            result = getContextPath(request);
            if(result != null && result.startsWith("/"))
                result = result.substring(1);
        }

        return result;

    }

    public String getRealPath(Object object, String path) {

        return ((ServletContext)object).getRealPath(path);
    }

    public URL getResource(Object object, String resource) throws MalformedURLException 
    {
        return ((ServletContext)object).getResource(resource);
    }

    public InputStream getResourceAsStream(Object object, String resource) {

        return ((ServletContext)object).getResourceAsStream(resource);
    }

    public String getId(Object session) {
        
        return ((HttpSession)session).getId();

            
    }

    public String getSessionAttribute(Object httpSession, String name){

        Object result = ((HttpSession)httpSession).getAttribute(name);
            if (result != null)
                return result.toString();

            return null;
        
    }

    public String getSessionValue(Object httpSession, String name) {

        Object result = ((HttpSession)httpSession).getValue(name);
            if (result != null)
                return result.toString();

            return null;

    }

    public Object getServerPortAsInteger(Object request) {
        
            return Integer.valueOf(getServerPort(request));
           
    }


    /**
     * Order of preference is the request's own encoding, then fCharacterEncoding, then UTF-8. An
     * exception while reading the request encoding counts as no encoding.
     */
    public String getSafeCharacterEncoding(Object request,String fCharacterEncoding) {
        
        String encoding = null;
        
        
        try {

            encoding = getCharacterEncoding(request);
        }
        
        catch(Throwable e){

            // leave encoding null and fall back below
        }
        
        // request.encoding == null
        encoding = (encoding == null) ? fCharacterEncoding : encoding;
        
        // request.encoding == null AND fCharacterEncoding == null
        encoding = (encoding == null) ? "UTF-8" : encoding;
        
        return encoding;
    }

    /**
     * These return the inherited set instances themselves, so a caller that changes one changes
     * what every later caller sees.
     */
    public Set getKeySet() {
        return keySet;
    }

    public Set getPostKeySet() {
        return postKeySet;
    }

    public Set getExtraKeySet() {

            return extraKeySet;

        }

        

        /**
         * Resolves one key to a value for the given request. A null or non-String key, an unknown
         * key, and any Throwable except ThreadDeath (which is rethrown) all give null.
         * parameterMap is shared across calls and filled from the query string on the first
         * parameter-related key, so it must be mutable while it is empty.
         */
        public Object get(Object request, Object servlet, Map parameterMap, LoaderContext context, Object next, String charEncoding) {

        

        

            if(next == null)

                return null;



            if(!(next instanceof String))

                return null;

            try

            {

                String key = next.toString();
                // The three prefixed forms, for headers, request attributes and session
                // attributes, all delegate to the accessor registered for the full key.
                if(key.startsWith("httprequest.header.")) {


                    return activateAccessor(request, context, (IDirectParameterAccessor)context.getAccessor(key),parameterMap);

                }

                else if(key.startsWith("httprequest.attribute.")) {

                    return activateAccessor(request, context, (IDirectParameterAccessor)context.getAccessor(key),parameterMap);

                }

                else if(key.startsWith("httpsession.attribute.")) {

                    return activateAccessor(request, context, (IDirectParameterAccessor)context.getAccessor(key),parameterMap);

                }

                else if(key.startsWith("httprequest.parameter.")) {

                    // Filling only when empty parses the query string at most once per map. A
                    // query that yields no parameters is parsed again for each such key.
                    if(parameterMap.isEmpty()) {

                        parameterMap.putAll(getParameterMap(request,charEncoding));

                    }

                    return activateAccessor(request, context, (IDirectParameterAccessor)context.getAccessor(key),parameterMap);

                }

                else if(key.equals("introscope.agent.HttpServletTracer.postParameters")) {

                    // The query map is needed first so getPostParameterMap can subtract it. An
                    // empty or null result falls through to the null at the end.
                    if(parameterMap.isEmpty()) {

                        parameterMap.putAll(getParameterMap(request,charEncoding));

                    }

                    Map result = getPostParameterMap(request,parameterMap,charEncoding);
                    if(result != null && (result.size() > 0))
                    	return result; 

                }

                else if(key.equals("User ID")) {


                    return context.getUserIdAccessor().IUserIDAccessor_accessUserID(this, request);
                }

                else if(key.equals("Context Path")) {


                    return getContextPath(request);
                }

                else if(key.equals("Scheme")) {


                    return getScheme(request);
                }

                else if(key.equals("Server Port")) {


                    // The port is returned as text, so 8080 becomes "8080".
                    return Integer.toString(getServerPort(request));
                }

                else if(key.equals("Remote Client Address")) {


                    return getRemoteAddr(request);
                }

                else if(key.equals("Server Name")) {


                    return getServerName(request);
                }

                else if(key.equals("URL")) {


                    return getRequestURI(request);
                }

                else if(key.equals("URL Query")) {

                    return getQueryString(request);
                }

                else if(key.equals("Refering URL")) {

                    return getHeader(request,"Referer");
                }

                else if(key.equals("CorGUID"))
                {
                    // A correlation attribute equal to "0" is treated the same as a missing
                    // attribute.
                    String wilyCorrelation = getAttribute(request, key);
                    if (wilyCorrelation == null || wilyCorrelation.equals("0"))
                        return null;

                    return wilyCorrelation;
                }

                else if(key.equals("Session ID")) {

                    // getSession(false) returns null when no session exists, so getId then throws
                    // and the session ID the client sent is used instead. If that also fails,
                    // control falls through to the final null.
                    try
                    {

                        Object session = getSession(false, request);
                        return getId(session);
                    }
                    catch(ThreadDeath td)
                    {

                        throw td;
                    }
                    catch(Throwable t)
                    {

                        try
                        {

                            return getRequestedSessionId(request);
                        }
                        catch(ThreadDeath td)
                        {

                            throw td;
                        }
                        catch(Throwable t2)
                        {

                            // ignore these
                        }
                    }

                    // do nothing
                }

                else if(key.equals("Application Name")) {

                    // With no ServletConfig, getServletContext throws and the
                    // outer catch returns null.
                    Object servletconfig = getServletConfig(servlet);
                    String result = getServletContextName(getServletContext(servletconfig));
                    
                    return result;
                }
                
                else if (key.equals("HTTP Method")) {
                	return this.getMethod(request);
                }
                
                else if(key.equals("introscope.agent.HttpServletTracer.headerParameters")){
                	return getHeaderParamMap(request);
                 } 
                else if(key.equals("XWTG")){
            		return getXWTGParamMap(request); 
               }		                
                else if (key.equals("introscope.agent.HttpServletTracer.cookieParameters")) {
                	return getCookieMap(request);
                }	
                else if (key.equals("x-apm-bt")) {
                	return getExternalbtParamter(request);
                }
                else if (key.equals("x-apm-bt")) {
                	return getBRTMbtParamter(request);
                }
                
                return null;

            }

            catch(ThreadDeath td)

            {

                throw td;

            }

            catch(Throwable t)

            {

                return null;

            }

        }

    

    /**
     * A null accessor yields null. Otherwise the accessor reads the value, and it may read from
     * parameterMap.
     */
    private Object activateAccessor(Object request, LoaderContext context, IDirectParameterAccessor accessor,Map parameterMap) {

        

        if(accessor != null)

            return accessor.IParameterAccessor_accessParameter(this,request,context,parameterMap);

        

        else

            return null;

    }


    /**
     * Returns the parameters that came from the body. It compares the container map with the
     * query-string map fParameterMap and keeps keys that are absent from the query map or whose
     * first value differs. Example: query a=1 with body a=2&b=3 gives a container map of a=[1,2]
     * and b=[3], since query values come first. a matches the query's 1 and is dropped, while b is
     * kept as 3. Only first values are compared.
     */
    public Map getPostParameterMap(Object request,Map fParameterMap,String parEncoding) {

        Map fPostParameterMap = new HashMap();

        String requestEncoding = getCharacterEncoding(request);
        if(fFeedback != null && fFeedback.isDebugEnabled())
    	{	      
        	fFeedback.debug("getPostParameterMap: URI=" + getRequestURI(request) + ", fParameterMap=" + fParameterMap + ", parEncoding=" + parEncoding + ", requestEncoding=" + requestEncoding);
        }
        // The encoding must be set before the container first parses parameters, or the body is
        // decoded with the container default.
        if(parEncoding != null && requestEncoding == null)
    	{	      
        	setCharacterEncoding(request, parEncoding);
         }
        Map localMap = getParameterMap(request);

        if (localMap != null) {

            Iterator localIterator = localMap.entrySet().iterator();



            while (localIterator.hasNext()) {
                Map.Entry localEntry = (Map.Entry)localIterator.next();
                String localKey = (String)localEntry.getKey();
                String localValue = null;
                Object localObjValue = localEntry.getValue();
                // The container map normally holds String[], but a plain String is accepted too.
                // From an array, only the first element is kept.
                if( localObjValue instanceof String ) {

                    localValue = (String) localObjValue;

                }

                else if( localObjValue instanceof String[]) {
                    localValue = ((String[]) localObjValue)[0];
                }

                if(fParameterMap.get(localKey) == null) {

                    fPostParameterMap.put(localKey, localValue);

                }

                else if( fParameterMap.get(localKey) instanceof String ){

                    if( !fParameterMap.get(localKey).equals(localValue)) {

                        fPostParameterMap.put(localKey, localValue);

                    }

                }

                else if( fParameterMap.get(localKey) instanceof String[] ) {

                    String queryValue = ((String[])fParameterMap.get(localKey))[0];

                    if( !localValue.equals(queryValue)) {

                        fPostParameterMap.put(localKey, localValue);

                    }

                }

            }

        }
        return fPostParameterMap;

    }

    
    /**
     * Wraps the container stream so that reads come from content. WilyReader asks for this wrapper
     * when the original result is an InputStream.
     */
    @Override
    public Object getServletInputStream(Object original, byte[] content) throws IOException
    {
        return WilyJakartaServletInputStream.getWilyServletInputStream((ServletInputStream)original, content);
    }

    
	/**
	 * Skips null cookies and cookies with a null name or value. With duplicate names the later
	 * cookie wins, and an empty result is returned as null.
	 */
	public Map<String, String> getCookieMap(Object request){
		final Map<String, String> cookiesMap = new HashMap<String, String>();
		final Object[] cookies = getCookies(request);
		
		
		if (cookies != null) {
			for (int i = 0; i < cookies.length; ++i) {
				if (cookies[i] != null) {
					Cookie c = (Cookie) cookies[i];
					final String cookieKey = c.getName();
					final String cookieValue = c.getValue();
					if (cookieKey != null && cookieValue != null)
						cookiesMap.put(cookieKey, cookieValue);
				}
			}
		}
		if (cookiesMap.size() > 0)
			return cookiesMap;

		return null;

	}

	/**
	 * Captures the body before asking the container for parameters. If reading the body fails,
	 * this returns an empty mutable map instead of the container's parameters.
	 */
	public Map getParameterMapAndStoreStream( Object request )
	{
		try
		{
			storeStream(request);
			return ((HttpServletRequest)request).getParameterMap();
		}
		catch (IOException e)
		{
			return new HashMap();
		}
	}
	
	
	/**
	 * Reads the stream to its end in 16 KB chunks and holds the whole body in memory. The method
	 * name matters: WilyReader.containsStoreStream looks for storeStream on the stack and leaves
	 * stream results unchanged while this method runs. When no storage map exists, the bytes are
	 * dropped.
	 */
	private void storeStream(Object request) throws IOException
	{
		InputStream is = ((ServletRequest)request).getInputStream();
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
		  buffer.write(data, 0, nRead);
		}

		buffer.flush();
		byte[] result = buffer.toByteArray();
		
		WeakIdentityHashMap map = getStorageMap();
		if (map != null)
		{
			// Keyed by the request object itself, so a later call for the same request replaces
			// the stored bytes.
			map.put(request, result);
		}
	}
	
	
	/**
	 * Returns the request body stored by storeStream for this request,
	 * or null if none was stored.
	 */
	@Override
	public byte[] getStoredRequestStream(Object request)
	{
		// Looks only in the calling thread's map, so bytes stored on another thread are not found.
		WeakIdentityHashMap map = getStorageMap();
		if (map != null)
		{
			Object result = map.get(request);
			if (result != null)
			{
				return (byte[])result;
			}
		}
		
		return null;
	}
	

	
	private WeakIdentityHashMap getStorageMap()
	{
		if (kPostMaps != null)
			return  (WeakIdentityHashMap)kPostMaps.get();
		
		return null;
	}
	

    /**
     * Takes the context name, or else the context path, and replaces any metric separator
     * characters in it through MetricNameUtils.
     */
    public String getApplicationNameFromConfig(Object servletconfig, Object request, Object servlet)
    {
        String result = null;
        result = safeGetServletContextStringIdentifier(request, servletconfig);
        
        if(MetricNameUtils.containsMetricSeparatorChars(result))
        {
            result = MetricNameUtils.substituteMetricSeparatorChars(result);
        }
        
        return result;
    }
    
    
    /**
     * Uses the same Filter handling as the Servlet 3 helper, but falls back to
     * getApplicationNameFromConfig. For a non-Filter with no config, safeGetServletContextName
     * receives a null config and returns null, so the context path is used.
     */
    public String getApplicationName(Object request, Object servlet)
    {
        String result = null;

        Object servletconfig = getServletConfig(servlet);
        if ((servletconfig == null) && (servlet instanceof Filter) && (request instanceof ServletRequest))
        {
            try
            {
                Object servletContext = getServletContextFromRequest(request);
                if (servletContext != null)
                {
                    result = getServletContextName(servletContext);
                } 
            }
            catch (Exception e) 
            {
            }
        }

        if (result == null)
        {
            result = getApplicationNameFromConfig(servletconfig, request, servlet);
        }

        return result;

    }

    
    private Object getServletContextFromRequest(Object object)
    {
        
        return ((ServletRequest)object).getServletContext();
    }



    /**
     * Both async checks cast to ServletRequest, so the argument must be a Jakarta ServletRequest.
     */
    public boolean isAsyncSupported(Object object) {
    
        return ((ServletRequest)object).isAsyncSupported();
    }



    public boolean isAsyncStarted(Object object) {
        
        return ((ServletRequest)object).isAsyncStarted();
    }
    
}
