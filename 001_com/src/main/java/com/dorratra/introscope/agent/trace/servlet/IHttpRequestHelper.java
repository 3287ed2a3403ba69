/*
 * Declares request accessors that take the servlet request as a plain Object, so that tracing code
 * calls them without linking to servlet API types. BaseHttpRequestHelper builds parameter, header,
 * cookie and x-apm-bt lookups from the lower-level accessors declared here.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

public interface IHttpRequestHelper
{
	
	public String getRequestedSessionId(Object servletRequest);

	public String getRequestURI(Object servletRequest);
	

	public String getQueryString(Object servletRequest);

	public String getAttribute(Object servletRequest,String name);

	public String getContextPath(Object servletRequest);

	public String getRemoteUser(Object servletRequest);

	public String getMethod(Object servletRequest);

	public String getHeader(Object servletRequest,String headerName);

	/**
	 * May return null; the base helpers check for null before they iterate.
	 */
	public Enumeration<String> getHeaderNames(Object servletRequest);
	
	public Object [] getCookies(Object servletRequest);

	public String getScheme(Object servletRequest);

	public int getRemotePort(Object servletRequest);

	public String  getRemoteAddr(Object servletRequest);

	public String getServletPath(Object servletRequest);
	
	public String getServerName(Object servletRequest);

	public String getLocalAddr(Object servletRequest);
	
	public int getServerPort(Object servletRequest);

	public String getProtocol(Object servletRequest);
	 
	public BufferedReader getReader(Object servletRequest);
	
    /**
     * parEncoding is a fallback that is used only when the request reports no encoding of its own.
     */
    public Map<String,String> getParameterMap(Object servletRequest, String parEncoding);
    
    public Map<String,String> getParameterMap(Object servletRequest);
    
    public String getCharacterEncoding(Object servletRequest);
    
    public Object getServerPortAsInteger(Object servletRequest);

	public String getSessionAttribute(Object servletRequest, String attrName);
	public String getSessionValue(Object servletRequest, String attrName);
	
	/**
	 * The base implementation returns static sets that all instances share.
	 */
	public Set<String> getKeySet();
	public Set<String> getPostKeySet();
	public Set<String> getExtraKeySet();
	
	/**
	 * Until this is called, the base helpers write no debug output.
	 */
	public void setFeedback(IModuleFeedbackChannel inFeedback);
	
	/**
	 * Both return the x-apm-bt header value, or null when it is absent.
	 */
	public String getBRTMbtParamter(Object servletRequest);
	public String getExternalbtParamter(Object servletRequest);
	//getter function for the X-WTG header parameter map
	public Map<String,String> getXWTGParamMap(Object servletRequest);
	/**
	 * Leaves out cookie, x-wtg-info and host, and returns null when no other header remains.
	 */
	public Map<String,String> getHeaderParamMap(Object servletRequest);
	/**
	 * Returns null when the request has no cookie header.
	 */
	public Map<String,String> getCookieMap(Object servletRequest);
	
}
