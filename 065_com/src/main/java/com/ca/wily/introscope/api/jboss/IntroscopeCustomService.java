/*
 * This JBoss MSC service's start method puts the agent's JBoss naming callback in place. It
 * fetches the agent through AgentShim and returns quietly if none is available. It uses a startup
 * flag held by AInstrumentationHelper so that only the first start registers a JBossAgentNamer.
 * The service is started both by StartupActivator and directly by JBossStartupTracer, which passes
 * a null context. stop does nothing and getValue returns null.
 */
package com.ca.wily.introscope.api.jboss;

import com.ca.wily.introscope.agent.webappsupport.jboss.JBossAgentNamer;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;

import org.jboss.msc.service.Service;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StartException;
import org.jboss.msc.service.StopContext;

public class IntroscopeCustomService implements Service {
	public String getName() { return "Introscope Service for JBoss";}

	/**
	 * The context is never read, which is why the null context passed by JBossStartupTracer works.
	 */
	public void start(StartContext context) throws StartException {
        IAgent agent = null;
        try {
			agent = AgentShim.getAgentShim().IAgentShim_getAgent();			
		} catch (AgentNotAvailableException ane) {
			// nothing much to do
		}
        if (agent != null) {            
            // A second start returns here, before a second namer is registered.
            if (AInstrumentationHelper.setAndGetStartupServiceCalled(true)) {
            	if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
            		agent.IAgent_getModuleFeedback().debug("Another instance of IntroscopeCustomService is already running !!!");
            	}            	
            	return;
            }
            JBossAgentNamer agentNamer = new JBossAgentNamer(agent);
            agentNamer.setAgentNamingCallback();
        }
    }

	public void stop(StopContext context) {}

    public Object getValue() throws IllegalStateException, IllegalArgumentException {
        return null;
    }
}
