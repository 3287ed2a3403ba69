package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.isengard.container.BeanActivationException;

import java.util.Map;

/**
 * Agent service that adds a bean of getBeanClass() to the server connection every time that
 * connection comes up.
 */
public abstract class AAgentBeanRegisteringService implements IAgentService
{
    private IAgent fAgent;

    public void IAgentService_startService(IAgent agent, Map parameters) throws Exception
    {
        fAgent = agent;
        
        // Poll until the server connection is available
        while (fAgent.IAgent_getIsengardServerConnection() == null) 
        {
            // Blocks the starting thread in 500 ms steps with no upper limit; interruptions are
            // swallowed and polling goes on.
            try {Thread.sleep(500);} catch (Exception e) {};
        }

        // The observer can be attached only once a connection object exists; later ups and downs
        // reach the hooks below.
        fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(new ServerConnectionNotification());
    }


    /**
     * Forwards connection events to the overridable hooks, passing the agent saved at start.
     */
    private class ServerConnectionNotification implements IServerConnectionNotification
    {
        public void connectionUp()
        {
            noticeConnectionUp(fAgent);
        }

        public void connectionDown()
        {
            noticeConnectionDown(fAgent);
        }
    }

    /**
     * This is called when the connection comes up.  This default implementation simply
     * registers an instance of whatever bean class that the subclass defines.  This
     * method can be overriden, though, if it is desirable to do more than just create
     * a single new bean for each agent.
     */
    protected void noticeConnectionUp(IAgent agent)
    {
        try {
            agent.IAgent_getIsengardServerConnection().addBean(getBeanClass(), agent);
        } catch (BeanActivationException e) {
            // The failure is logged but not rethrown, so the observer stays attached and the next
            // connectionUp tries again.
            agent.IAgent_getModuleFeedback().error("The " + this.getClass().getName() + " extension " +
                    "was unable to register the bean " + getBeanClass().getName());
            agent.IAgent_getModuleFeedback().verbose(e);
        }
    }

    /**
     * This is called when the connection goes down.  The default implementation does nothing.
     */
    protected void noticeConnectionDown(IAgent agent)
    {
    }

    /**
     * The subclass sets this
     */
    protected abstract Class getBeanClass();
}
