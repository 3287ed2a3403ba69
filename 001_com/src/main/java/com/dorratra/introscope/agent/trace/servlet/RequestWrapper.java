/*
 * Wraps a servlet request object and reaches its HttpServletRequest methods by method name through
 * the ObjectWrapper base, converting results to plain Java types. Most getters pass straight
 * through to the request. The session wrapper, the query-string parameter map and the POST
 * parameter map are each built on first use and cached in fields for the life of the wrapper.
 * getParameter and both POST-parameter methods depend on getParameterMap, which parses only the
 * query string. The POST methods compare that map against the container's own parameter map to
 * keep values that did not come from the URL, and getSafeCharacterEncoding picks the encoding used
 * for parsing.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.server.MetricNameUtils;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class RequestWrapper extends ObjectWrapper {

	/**
	 * Last-resort encoding used by getSafeCharacterEncoding when neither the request nor
	 * setCharacterEncoding supplies one.
	 */
	private static final String                  kDefaultCharacterEncoding             = "ISO-8859-1";
	
	public static final String                  kHttpServletRequestInterfaceName      = "javax.servlet.http.HttpServletRequest";
	
	/**
	 * Parameter types of the getSession(boolean) overload, needed to look that overload up by
	 * signature.
	 */
	private static final Class[]                kGetSessionParamClasses               = { boolean.class };

	public static final String                  kGetParameterMethodName               = "getParameter";
	public static final String                  kGetAttributeMethodName               = "getAttribute";
	public static final String                  kGetRequestURI                        = "getRequestURI";
	public static final String                  kGetSession                           = "getSession";
	public static final String                  kGetRequestedSessionIDMethodName      = "getRequestedSessionId";
	
	/**
	 * Cached session wrapper; stays null until getSession finds a session whose interface class
	 * resolves, and is then reused on every later call.
	 */
	private

	SessionWrapper fSessionWrapper;
	
	/**
	 * Query-string parameters filled lazily by getParameterMap; getParameter reads its values as
	 * String[], and it is the empty map when parsing failed.
	 */
	private

	Map                                         fParameterMap                         = null;
	/**
	 * Lazily built map of the parameters that getPostParameterMap attributes to the request body,
	 * holding one String value per name.
	 */
	private Map                                 fPostParameterMap;
	/**
	 * Encoding stored by setCharacterEncoding; getSafeCharacterEncoding consults it only when the
	 * request itself reports none.
	 */
	private String                              fCharacterEncoding;

/**
 * @param interfaceCache com.dorratra.introscope.agent.trace.servlet.ServletObjectFactory
 * @param request java.lang.Object
 */
RequestWrapper(ServletObjectFactory interfaceCache, Object request) throws ClassNotFoundException {
    super(interfaceCache, request);
}

@Override
public String getInterfaceClassName() {
	return kHttpServletRequestInterfaceName;
}

public String getRequestedSessionId() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject(kGetRequestedSessionIDMethodName);
}

public String getRequestURI() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject(kGetRequestURI);
}

public SessionWrapper getSession(boolean create) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // Only the first successful lookup is kept, so the create flag matters only until a session
    // has been wrapped. A call with false that finds no session leaves the field null, so a later
    // call with true can still create one. A wrapper whose interface class is null is dropped
    // rather than cached.
    if (fSessionWrapper == null) {
        Object session = invokeMethodOnObject(kGetSession, kGetSessionParamClasses, new Object[] { create ? Boolean.TRUE : Boolean.FALSE });
        if (session != null) {
            SessionWrapper wrapper = new SessionWrapper(getInterfaceCache(), session);
            if (wrapper.getInterfaceClass() != null) {
                fSessionWrapper = wrapper;
            }
        }
    }

    return fSessionWrapper;
}

public String getQueryString() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getQueryString");
}

public String getAttribute(String name) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // Any attribute type is flattened to its toString(), so a non-string attribute comes back as
    // text; a missing attribute gives null.
    Object obj = invokeMethodOnObject(RequestWrapper.kGetAttributeMethodName, new Class[] { String.class }, new Object[] { name });
    if (obj != null) {
        return obj.toString();
    }
    return null;
}

/**
 * Gets the context path of the request.
 * @return may be null
 */
public String getContextPath() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getContextPath");
}

/**
 * Gets the web application name from the servlet context name, falling back to the context path
 * @return a null return value means that even the context path is not able to be retrieved
 */
public String getApplicationNameFromServlet(ServletWrapper servlet) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    String result = null;
    
    // Any failure while reading the servlet context name, including a null context, is swallowed
    // so that the context-path fallback below can run.
    try {
        result = servlet.getServletContext().getServletContextName();
    } catch (Exception e) {
        // do nothing
    }
    
    // Example: with no context name and context path "/shop" the result is "shop"; an empty
    // context path stays empty, and ServletApplicationNameLoader later turns it into
    // "rootContext".
    if (result == null) {
    	result = getContextPath();
    	
    	// strip off leading '/' from context path
    	if (result != null && result.startsWith("/")) {
    		result = result.substring(1);
    	}
    }
    
    // Replace metric separator chars in application names, otherwise the servlet name isn't 
    // correctly split from the application name.
    if (MetricNameUtils.containsMetricSeparatorChars(result)) {
    	result = MetricNameUtils.substituteMetricSeparatorChars(result);
    }
    
    return result;
}

public String getRemoteUser() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String)invokeEmptyArgumentMethodOnObject("getRemoteUser");
}

public String getMethod() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getMethod");
}

public String getHeader(String headerName) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeMethodOnObject("getHeader", getOneStringParameterClassArray(), new Object[] { headerName });
}

public Enumeration getHeaderNames() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (Enumeration) invokeMethodOnObject("getHeaderNames", null, null);
}

public Object[] getCookies() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (Object[]) invokeMethodOnObject("getCookies", null, null);
}

public String getParameter(String name) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Map params = getParameterMap();
    // Reads from the cached query-string map, so this method finds only parameters in the query
    // string, not body parameters; of several values, only the first array element is returned.
    String[] values = (String[]) params.get(name);
    return (values == null || values.length == 0)? null: values[0];
}

public String getScheme() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getScheme");
}

public String getHttpMethod() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
	return (String) invokeEmptyArgumentMethodOnObject("getMethod");
}

public int getRemotePort() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // A null result from the request is reported as port 0 instead of failing on unboxing.
    Integer port = (Integer) invokeEmptyArgumentMethodOnObject("getRemotePort");
    return port == null ? 0: port.intValue();
}

public String getRemoteAddress() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getRemoteAddr");
}

public String getServletPath() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getServletPath");
}

public String getServerName() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getServerName");
}

public String getLocalAddr() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
	return (String) invokeEmptyArgumentMethodOnObject("getLocalAddr");
}

public int getServerPort() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // Same null-to-0 mapping as getRemotePort.
    Integer port = (Integer) invokeEmptyArgumentMethodOnObject("getServerPort");
    return port == null ? 0: port.intValue();
}

public String getProtocol() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getProtocol");
}

public BufferedReader getReader() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (BufferedReader) invokeEmptyArgumentMethodOnObject("getReader");
}

public Map getParameterMap() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
	String queryString = getQueryString();
    // Parsed once: later calls return the same map even if the encoding is changed afterwards
    // through setCharacterEncoding.
    if (fParameterMap == null) {
    	Map localMap = new HashMap();

    	String encoding;
    	
        // Any Throwable from choosing the encoding or parsing, such as one raised by a malformed
        // query string, replaces the partly filled map with the immutable empty map. Callers then
        // see no parameters at all rather than a partial set.
        try {
        	encoding = getSafeCharacterEncoding();
            TomcatUtil.parseParameters(localMap, queryString, encoding);
        } catch (Throwable t) {
        	 // bad query string.. be careful
        	localMap = Collections.EMPTY_MAP;
        }

        fParameterMap = localMap;
    }

    return fParameterMap;
}

/**
 * Uncached variant that builds a fresh map on every call. It compares the container's full
 * parameter map (query plus body) with the parsed query-string map and keeps several values per
 * name.
 */
public Map getPostParameterMap2() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
	Map postParams = new HashMap();
	Map localMap = (Map) invokeEmptyArgumentMethodOnObject("getParameterMap");

    if (localMap != null) {
        Map queryMap = getParameterMap();
        
        Iterator itr = localMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry localEntry = (Map.Entry) itr.next();
            String key = (String) localEntry.getKey();
            Object localVal = localEntry.getValue();
            Object queryVal = queryMap.get(key);
            // Names absent from the query string are taken whole, keeping the container's value
            // object unchanged.
            if (queryVal == null) {
            	postParams.put(key, localVal);
            } else if (! localVal.equals(queryVal)) {
            	// When the values differ, the query values are subtracted as a set. Example:
            	// container {"1","2"} and query {"1"} leave {"2"}. Duplicates collapse, the order
            	// is not kept, and if every value is also in the query, an empty array is stored
            	// under the name.
            	HashSet postVals = new HashSet();
                if (localVal instanceof String) {
                	postVals.add(localVal);
                } else {
                    String[] localArray = (String[]) localVal;
                    for (int i=localArray.length - 1; i>=0; i--) {
                    	postVals.add(localArray[i]);
                    }
                }
                
                if (queryVal instanceof String) {
                	postVals.remove(queryVal);
                } else {
                    String[] queryArray = (String[]) queryVal;
                    for (int i=queryArray.length - 1; i>=0; i--) {
                    	postVals.remove(queryArray[i]);
                    }
                }
                
                // The array is sized to the set so that toArray fills it in place.
                String[] postArray = new String[postVals.size()];
                postVals.toArray((Object[]) postArray);
                
                postParams.put(key, postArray);
            }
        }
    }

    return postParams;
}


/**
 * Cached, single-valued variant: each name maps to one String, the first of the container's
 * values. A name is kept only when it is missing from the query-string map or its value differs
 * from the query's first value.
 */
public Map getPostParameterMap() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    if (fPostParameterMap == null) {
        fPostParameterMap = new HashMap();
        // Now do the POST data
        Map localMap = new HashMap();
        // The HashMap created just above is replaced by the container's map; a null result leaves
        // the cached post map empty.
        localMap = (Map) invokeEmptyArgumentMethodOnObject("getParameterMap");
        if (localMap != null) {
            // Ensures the query-string map has been parsed before it is consulted below.
            if (fParameterMap == null) {
                getParameterMap();
            }
            Iterator localIterator = localMap.entrySet().iterator();
            while (localIterator.hasNext()) {
                Map.Entry localEntry = (Map.Entry) localIterator.next();
                String localKey = (String) localEntry.getKey();
                

                String localValue = null;
                Object localObjValue = localEntry.getValue();
                // A value that is neither a String nor a String[] leaves localValue null.
                if (localObjValue instanceof String) {
                    localValue = (String) localObjValue;
                } else if (localObjValue instanceof String[]) {
                    localValue = ((String[]) localObjValue)[0];
                }

                // Example: container x={"5"} with query x={"5"} is skipped as a query parameter,
                // while y={"7"}, absent from the query, is stored as y="7".
                if (fParameterMap.get(localKey) == null) {
                    fPostParameterMap.put(localKey, localValue);
                    continue;
                } else if (fParameterMap.get(localKey) instanceof String && !fParameterMap.get(localKey).equals(localValue)) {
                    fPostParameterMap.put(localKey, localValue);
                    continue;
                } else if (fParameterMap.get(localKey) instanceof String[]) {
                    String queryValue = ((String[]) fParameterMap.get(localKey))[0];
                    if (!localValue.equals(queryValue)) {
                        fPostParameterMap.put(localKey, localValue);
                        continue;
                    }
                }
            }
        }
    }

    return fPostParameterMap;
}

/**
 * Never returns null and never throws, because any Throwable from the request lookup is ignored.
 */
public String getSafeCharacterEncoding() {
	String encoding = null;
	
	try {
		encoding = getCharacterEncoding();
	} catch (Throwable e) {
	}
	
	// fall back to the explicitly set encoding, then to the default
	encoding = (encoding == null) ? fCharacterEncoding : encoding;
	encoding = (encoding == null) ? kDefaultCharacterEncoding : encoding;
	
	return encoding;
}

public String getCharacterEncoding() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return (String) invokeEmptyArgumentMethodOnObject("getCharacterEncoding");
}

/**
 * Only records the value in this wrapper; it is not passed on to the wrapped request. It affects
 * parsing only if the request reports no encoding and getParameterMap has not yet run.
 */
public void setCharacterEncoding(String encoding) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
	fCharacterEncoding = encoding;
}

}
