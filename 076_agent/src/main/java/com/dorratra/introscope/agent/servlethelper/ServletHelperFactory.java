/*
 * Registers as agent service version 2 and, when started, plugs this module's helper classes into
 * the static factories of the trace layer, whose factory shares this class's simple name and is
 * therefore referenced by its full name. Two servlet variants are configured, the plain request
 * helper and the Servlet 3 one, each with its own list of class names, followed by the EJB helper.
 */
package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.servlet3helper.Servlet3RequestHelper;
import com.dorratra.introscope.agent.trace.ejb.EjbHelperFactory;

import java.util.Map;

public final class ServletHelperFactory implements IAgentService 
{
	public int IAgentService_getServiceVersion()
	{
		return 2;
	}
	
	public void IAgentService_startService(IAgent iaAgent, Map mpEnv) throws Exception
	{
		  com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClass(ServletRequestHelper.class);
		  com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClassforServlet3(Servlet3RequestHelper.class);
		  
		  // The Servlet 3 list below repeats these names and adds Servlet3RequestHelper, whose
		  // superclass is ServletRequestHelper.
		  com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClasses( new String[]
			        { ServletRequestHelper.class.getName(), "com.dorratra.introscope.agent.servlet.WilyServletInputStream",
			        	"com.dorratra.introscope.agent.servlethelper.PostMaps" });
		  com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClassesForServlet3( new String[]
			        { ServletRequestHelper.class.getName(),
			                Servlet3RequestHelper.class.getName(),					        
			        	"com.dorratra.introscope.agent.servlet.WilyServletInputStream",
			        	"com.dorratra.introscope.agent.servlethelper.PostMaps" });
		  EjbHelperFactory.setHelperClass( EJBHelper.class );
		  EjbHelperFactory.setHelperClasses( new String[]
		        { EJBHelper.class.getName() } );
		 }
}
