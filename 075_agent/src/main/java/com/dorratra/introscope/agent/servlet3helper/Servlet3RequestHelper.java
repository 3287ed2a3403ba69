/*
 * Supplies Servlet 3 request details to the agent: async state, and an application name that also
 * works for Filters, which have no ServletConfig.
 */
package com.dorratra.introscope.agent.servlet3helper;

import com.dorratra.introscope.agent.servlethelper.ServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IServlet3RequestHelper;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;

public class Servlet3RequestHelper extends ServletRequestHelper implements IServlet3RequestHelper {

    /**
     * Deals with the case that this Servlet implements the javax.servlet.Filter interface
     * or otherwise does not define a ServletConfig
     */
    @Override
    public String getApplicationName(Object request, Object servlet)
    {
        String result = null;
        
        Object servletconfig = getServletConfig(servlet);
        // Only a Filter with no config, seen on a ServletRequest, takes the name of the request's
        // ServletContext. A failure there is swallowed and leaves result null.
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
        
        // A null name from the Filter path, and every other servlet, falls back to the inherited
        // naming logic.
        if (result == null)
        {
            result = super.getApplicationName(request, servlet);
        }
        
        return result;
        
    }    

    private Object getServletContextFromRequest(Object object)
    {
        
        return ((ServletRequest)object).getServletContext();
    }
    
    

    /**
     * Both async checks cast directly, so an argument that is not a ServletRequest throws
     * ClassCastException.
     */
    public boolean isAsyncSupported(Object object) {
        
        return ((ServletRequest)object).isAsyncSupported();
    }

    public boolean isAsyncStarted(Object object) {
        
        return ((ServletRequest)object).isAsyncStarted();
    }
    
    
    
}
