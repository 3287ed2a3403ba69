package com.dorratra.introscope.api.jboss;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.jmx.JMXDelegatingService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;

import java.util.HashMap;

import org.jboss.system.ServiceMBeanSupport;

public final class JmxCustomService extends ServiceMBeanSupport implements JmxCustomServiceMBean
{
    @Override
	public String getName() {
        return "Introscope JMX Service for JBoss";
    }
        
    @Override
	public void startService() throws Exception {

        // Same JMX registration as IntroscopeCustomService, without the agent naming callback or
        // the class loader verifier.
        IAgent agent = AgentShim.getAgentShim().IAgentShim_getAgent();
        ServiceAdministrator serviceAdministrator = agent.IAgent_getServiceAdministrator();
        // The empty map means no JMX customizer is supplied.
        serviceAdministrator.registerServiceAsync(agent, "JMX", new JMXDelegatingService(), new HashMap());
        
    }
    
    @Override
	public void stopService() throws Exception {
        // This method is called when the service is stopped
        // Usually you would add code for closing resources used by the service or
        // unregistering listeners created by the service.
    }
}
