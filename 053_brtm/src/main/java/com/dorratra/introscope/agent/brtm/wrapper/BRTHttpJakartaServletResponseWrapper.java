/*
 * A Jakarta servlet response wrapper that inherits all behaviour from its base class and only
 * reports the fixed name BRTJakartaHttpServletResponseWrapper through getWrapperName.
 */
package com.dorratra.introscope.agent.brtm.wrapper;

import jakarta.servlet.http.HttpServletResponse;

public class BRTHttpJakartaServletResponseWrapper extends BRTHttpJakartaServletResponseWrapperBase{
    public static final String wrapperName = "BRTJakartaHttpServletResponseWrapper"; 
    @Override
    public String getWrapperName()
    {
        return wrapperName;
    }
    public BRTHttpJakartaServletResponseWrapper(HttpServletResponse response, String url, long maxResponseContentLengthForSearching)
    {
        super(response, url, maxResponseContentLengthForSearching);
    }
}
