/*
 * Reads values from an HTTP request held as a plain Object and turns them into maps and strings
 * that tracing code can use: query parameters, selected headers, cookies, an x-wtg-info header
 * split into parameters, and an x-apm-bt header value. Every method reaches the request only
 * through the abstract IHttpRequestHelper accessors, such as getHeader, getHeaderNames,
 * getQueryString and getCharacterEncoding, which subclasses supply. Parameter parsing picks a
 * character encoding from the request, then from the caller, then UTF-8, and hands it to
 * TomcatUtil.parseParameters. Three static sets of labels are shared by every instance, and debug
 * output goes to an optional feedback channel set through setFeedback.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.bizdef.KBizDefConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseHttpRequestHelper implements IHttpRequestHelper {
    /**
     * Static, so every helper instance shares these sets, and the getters below return these same
     * objects, so a change made through one caller is seen by all.
     */
    protected static final Set<String>keySet = new HashSet<String>();
    protected static final Set<String>postKeySet = new HashSet<String>();
    protected static final Set<String>extraKeySet = new HashSet<String>();
    
    /**
     * The feedback channel to which any messages should be written
     */
    protected IModuleFeedbackChannel fFeedback = null;
    
    static {
        // Labels for request values a tracer can report; this class only stores them.
        keySet.add("Context Path");
        keySet.add("Scheme");
        keySet.add("Server Name");
        keySet.add("Server Port");
        keySet.add("URL");
        keySet.add("URL Query");
        keySet.add("Refering URL");
        keySet.add("CorGUID");

	keySet.add("HTTP Method");
	keySet.add("Remote Client Address");
	
	// Two agent property names and an XWTG label, kept in a set of their own apart from keySet.
	extraKeySet.add("introscope.agent.HttpServletTracer.headerParameters");
	extraKeySet.add("XWTG");
	extraKeySet.add("introscope.agent.HttpServletTracer.cookieParameters");
	
    }
    /**
     * Set the feedback channel to use when publishing messages.
     * 
     * @param inFeedback The feedback channel to use when publishing messages.
     */
    public void setFeedback(IModuleFeedbackChannel inFeedback) {
        this.fFeedback = inFeedback;
    }
    
    /**
     * The default character encoding when getCharacterEncoding returns null
     */
    protected static final String kDefaultCharacterEncoding = "UTF-8";

    /**
     * Does nothing by default.
     */
    public void setCharacterEncoding(Object req, String parEncoding) {
    }
    
    /**
     * Parses only the query string, never a request body, into a map of name to String array, and
     * logs each entry when debug is on.
     */
    public Map getParameterMap(Object servletRequest, String parEncoding) {
        String requestEncoding = getCharacterEncoding(servletRequest);
        if(fFeedback != null && fFeedback.isDebugEnabled())
            fFeedback.debug("getParameterMap: URI=" + getRequestURI(servletRequest) + ", parEncoding=" + parEncoding + ", requestEncoding=" + requestEncoding);
        //Take Best Guess at what the request was made with
        if (parEncoding != null && requestEncoding == null)
            setCharacterEncoding(servletRequest, parEncoding);
        
        String queryString = getQueryString(servletRequest);
        Map localMap = new HashMap();
        try {
        	//Use safe version when possible
            String encoding = getSafeCharacterEncoding(servletRequest, parEncoding);
            
            TomcatUtil.parseParameters(localMap, queryString, encoding);
            if(queryString != null && fFeedback != null && fFeedback.isDebugEnabled()) {
                fFeedback.debug("getParameterMap: query string-" + queryString + " encoding-" + encoding + " request type-" + servletRequest.getClass().toString());
                Set<Map.Entry<String, String[]>> mapEntries = localMap.entrySet();
                Iterator<Map.Entry<String, String[]>> it = mapEntries.iterator();
                
                // Each entry's values are joined with semicolons for the log, so the values x and
                // y print as x;y.
                while(it.hasNext()){
                	Map.Entry<String, String[]>currEntry = it.next();
                	String[] values = currEntry.getValue();
                	String valuesString = null;
                	for (String currValue : values)
                	{
                		if(valuesString == null)
                		{
                			valuesString = currValue;
                		}
                		else
                		{
                			valuesString = valuesString.concat(";" + currValue);
                		}
                	}
                	fFeedback.debug("getParameterMap: key-" + currEntry.getKey() + " value-" + valuesString);
                }
            }
        } catch (Throwable t) {
            //On exception, stop trying to get parms ...
            localMap = Collections.EMPTY_MAP;
        }
        
        // After any Throwable this is the empty immutable map, so callers must not add to it.
        return localMap;
    }
    /**
     * Never throws: an error from getCharacterEncoding is treated as null. For example, a null
     * request encoding with ISO-8859-1 passed in gives ISO-8859-1, and both null gives UTF-8.
     */
    public String getSafeCharacterEncoding(Object servletRequest,String fCharacterEncoding) {
        String encoding = null;
        try { 
            encoding = getCharacterEncoding(servletRequest);
        } catch (Throwable t) {
        }
        encoding = encoding == null ? fCharacterEncoding : encoding;
        
        //If the encoding here is still null, fall back to the default UTF-8
        encoding = encoding == null ? kDefaultCharacterEncoding : encoding;
        
        return encoding;
    }
    
  
	public Set<String> getKeySet() {
		return keySet;
	}
	
	public Set<String> getPostKeySet() {
		return postKeySet;
	}
	
	public Set<String> getExtraKeySet() {
		return extraKeySet;
	}
	
	/**
	 * Collects every header except cookie, x-wtg-info and host, which getCookieMap and
	 * getXWTGParamMap read instead.
	 */
	public Map<String,String> getHeaderParamMap(Object servletRequest){
		Map<String,String> headersMap = null;		
		Enumeration headerNames = getHeaderNames(servletRequest);

		if(headerNames != null){
			while(headerNames.hasMoreElements()){
				String headerKey = (String)headerNames.nextElement();				
				// Names are trimmed and lowercased only for this test; the map keeps the name as
				// the request gave it.
				if(headerKey != null && !headerKey.toString().trim().toLowerCase().equals("cookie") && !headerKey.toString().trim().toLowerCase().equals("x-wtg-info") && !headerKey.toString().trim().toLowerCase().equals("host")){
					String headerValue = getHeader(servletRequest,headerKey);
					
						// The map is made only when the first header passes the filter, so a
						// request with no other headers yields null, not an empty map; a repeated
						// name keeps its last value.
						if(headersMap == null){
							headersMap = new HashMap<String,String>();			
							headersMap.put(headerKey,headerValue);										
						}else{						
							headersMap.put(headerKey,headerValue);				
						}					
				}
				
			}		
		}	
		
		return headersMap;	
	}
	
	/**
	 * Returns the x-wtg-info header parsed as parameters, or null when it is absent, lacks the
	 * expected start string, has nothing after it, or parses to an empty map.
	 */
	public Map<String,String> getXWTGParamMap(Object servletRequest) {
		
		String xWTGParam = null;		
		Enumeration headerNames = getHeaderNames(servletRequest);
		
		if(headerNames != null){
			while(headerNames.hasMoreElements()){
				String headerKey = (String)headerNames.nextElement();				
				// Matching ignores case and surrounding spaces; if several names match, the last
				// one scanned wins.
				if(headerKey != null &&headerKey.toString().trim().toLowerCase().equals("x-wtg-info")){
					xWTGParam = getHeader(servletRequest,headerKey);				
				}
				
			}		
		}	

		if(xWTGParam != null){
			Map<String,String> xWTGInfoParamMap = new HashMap<String,String>();
			int startIndex = 0;
			//check from where start string is
			if (xWTGParam.toLowerCase().startsWith(KBizDefConstants.kBizXWTGINFOHeaderStartValue)) {
				// The start string is cut off and only the rest is parsed.
				startIndex += KBizDefConstants.kBizXWTGINFOHeaderStartValue.length();
				// A value that is exactly the start string leaves nothing to parse, so startIndex
				// goes back to zero and the method returns null.
				if ( startIndex < xWTGParam.length()) {
					xWTGParam = xWTGParam.substring(startIndex);
				} else {
					//initialize the starting index to zero again
					startIndex = 0;
				}
			}
			
			if (startIndex > 0) {
				try {
					// Always decoded as UTF-8, whatever the request's own encoding is.
					TomcatUtil.parseParameters(xWTGInfoParamMap, xWTGParam, kDefaultCharacterEncoding);
					if(xWTGInfoParamMap != null && xWTGInfoParamMap.size() > 0){						     
					    return xWTGInfoParamMap;				            
					}                       
				} catch (UnsupportedEncodingException e) {
				}			
			} else {
				// there is no valid start string
				return null;
			}			
		}
		
		return null;
	}
	
	/**
	 * Returns the x-apm-bt header value, or null when no header has that name.
	 */
	public String getExternalbtParamter(Object servletRequest){
		
			Map<String,String> externalBTMap = new HashMap<String,String>();
			String header = null;
			// The exact lowercase name is tried first; only if it gives null are all names
			// scanned.
			header = getHeader(servletRequest,"x-apm-bt");
			if(header != null){
				return header;
			}				

			
			Enumeration<String> headerNames = getHeaderNames(servletRequest);
			
			if(headerNames != null){
				while(headerNames.hasMoreElements()){
					String headerKey = headerNames.nextElement();				
					if(headerKey != null){							
						// Scan fallback: the first name equal to x-apm-bt after trimming and
						// ignoring case is used, and its value is returned at once.
						if(headerKey.toString().trim().toLowerCase().equals("x-apm-bt")){
							header = getHeader(servletRequest,headerKey);
							return header;
						}
							
					}
					
				}		
			}	
		
			return header;
	}
	
	/**
	 * Same two-step x-apm-bt lookup as getExternalbtParamter.
	 */
	public String getBRTMbtParamter(Object servletRequest){
	
		String header = null;
		header = getHeader(servletRequest,"x-apm-bt");
		if(header != null){
			return header;
		}				

		
		Enumeration<String> headerNames = getHeaderNames(servletRequest);
		
		if(headerNames != null){
			while(headerNames.hasMoreElements()){
				String headerKey = headerNames.nextElement();				
				if(headerKey != null){							
					if(headerKey.toString().trim().toLowerCase().equals("x-apm-bt")){
						header = getHeader(servletRequest,headerKey);
						return header;
					}
						
				}
				
			}		
		}	
		return header;
	}
	
	/**
	 * Splits the raw cookie header into name-to-value pairs.
	 */
	public Map<String,String> getCookieMap(Object servletRequest){
		String cookies = getHeader(servletRequest,"cookie");
		if(cookies != null){
			Map<String,String> cookiesMap = new HashMap<String,String>();
			// Group 1 runs up to an equals sign and group 2 up to a semicolon, then an optional
			// semicolon and one space are consumed, so a=1; b=2 gives a to 1 and b to 2.
			Pattern cookiePattern 	= 	Pattern.compile("([^=]+)=([^\\;]*);?\\s?");
			Matcher matcher 		= 	cookiePattern.matcher(cookies);
			while(matcher.find()){
				int groupCount = matcher.groupCount();
				//correct format found, store into map
				if(groupCount == 2){
					String cookieKey 	=  	matcher.group(1);
					String cookieValue 	=  	matcher.group(2);
					cookiesMap.put(cookieKey,cookieValue);			
				}
			}
			return cookiesMap;
		}
		// No cookie header gives null, while a header with no matching pairs gives an empty map.
		return null;
	}
}
