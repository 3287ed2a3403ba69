package com.dorratra.introscope.agent.brtm.wrapper;

import javax.servlet.http.HttpServletResponse;

/** A wrapper around the HttpServletResponse that carries the request URL
 * and the maximum response content length to search.
 * 
 * @see HttpServletResponse
 */
public class BRTHttpServletResponseWrapper extends BRTHttpServletResponseWrapperBase {
	
    public static final String wrapperName = "BRTHttpServletResponseWrapper";
	 @Override
	  public String getWrapperName()
	  {
	    return wrapperName;
	  }
	 
	/**
	 * Arguments pass unchanged to the base wrapper. Only the reported wrapper name sets this class
	 * apart.
	 */
	public BRTHttpServletResponseWrapper(HttpServletResponse httpServletResponse, String url, long maxResponseContentLengthForSearching) {
	    super(httpServletResponse, url, maxResponseContentLengthForSearching);
	}
	

}
