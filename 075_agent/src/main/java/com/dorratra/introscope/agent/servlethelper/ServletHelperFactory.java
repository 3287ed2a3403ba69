/*
 * Registers, when the agent service starts, which helper classes the trace-layer factories use. It
 * sets one helper class each for plain servlets, Servlet 3 and Jakarta Servlet, plus a list of
 * class names for each. It also sets the EJB helper with its own list. Each servlet list names the
 * helper alongside an input stream wrapper class and the PostMaps class.
 */
package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.servlet3helper.Servlet3RequestHelper;
import com.dorratra.introscope.agent.trace.ejb.EjbHelperFactory;

import java.util.Map;

public final class ServletHelperFactory implements IAgentService
{

    public int IAgentService_getServiceVersion() {
        return 2;
    }
    
    public void IAgentService_startService(IAgent agent, Map parameters) throws Exception
    {
        // The class configured here is the trace.servlet ServletHelperFactory, not this class of
        // the same simple name; WilyReader gets its helpers from that factory.
        com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClass(ServletRequestHelper.class);
        com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClassforServlet3(
            Servlet3RequestHelper.class);
        com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClassforJakartaServlet(
        		JakartaServletRequestHelper.class);
        
        com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClasses(
            new String[] {
                ServletRequestHelper.class.getName(),
                "com.dorratra.introscope.agent.servlet.WilyServletInputStream",
                "com.dorratra.introscope.agent.servlethelper.PostMaps",
            });
        
        // The Servlet 3 list also names ServletRequestHelper, because Servlet3RequestHelper
        // extends it.
        com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClassesForServlet3(
            new String[] {
                ServletRequestHelper.class.getName(),
                "com.dorratra.introscope.agent.servlet3helper.Servlet3RequestHelper",
                "com.dorratra.introscope.agent.servlet.WilyServletInputStream",
                "com.dorratra.introscope.agent.servlethelper.PostMaps",                
            });
        // The Jakarta list leaves out ServletRequestHelper, because JakartaServletRequestHelper
        // extends BaseHttpRequestHelper instead.
        com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClassesForJakartaServlet(
                new String[] {
                    "com.dorratra.introscope.agent.servlethelper.JakartaServletRequestHelper",
                    "com.dorratra.introscope.agent.servlet.WilyJakartaServletInputStream",
                    "com.dorratra.introscope.agent.servlethelper.PostMaps",                
                });

        EjbHelperFactory.setHelperClass(EJBHelper.class);
        EjbHelperFactory.setHelperClasses(
            new String[] {
                EJBHelper.class.getName()
            });
            
    }
}
