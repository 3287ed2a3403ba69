/*
 * Registers the agent's JMX service asynchronously, passing a startup map that holds an SAP
 * cluster-aware filter customizer and the caller's access control context.
 */
package com.dorratra.introscope.api.sap;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.jmx.IJMXCustomizer;
import com.dorratra.introscope.agent.jmx.JMXDelegatingService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;

import java.security.AccessControlContext;
import java.util.HashMap;

/**
 * (INSTRUMENTATION APIs WARNING: changes to this class may be overwritten).
 * This class is a standalone service, that registers the JMX Service.
 */
public class JMXCustomService
{
    private final AccessControlContext acc;
    
    public JMXCustomService() {
        this(null);
    }
    
    /**
     * acc may be null, as the no-argument constructor passes it. It is stored as given and handed
     * on to both the customizer and the startup map.
     */
    public JMXCustomService(AccessControlContext acc) {
        this.acc = acc;
    }

    public void startService() throws Exception
    {
        // The same context reaches the JMX service twice: once inside the customizer and once
        // under its own map key.
        HashMap props = new HashMap();
        IJMXCustomizer customizer = new JMXCustomizer(acc);
        
        props.put("IJMXCustomizer-Class", customizer);
        props.put("com.dorratra.introscope.jmx.accesscontroller", acc);
         
        IAgent agent = AgentShim.getAgentShim().IAgentShim_getAgent();
        ServiceAdministrator serviceAdministrator = agent.IAgent_getServiceAdministrator();
        serviceAdministrator.registerServiceAsync(agent, "JMX", new JMXDelegatingService(), props);
    }
}
