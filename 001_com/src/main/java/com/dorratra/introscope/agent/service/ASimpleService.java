package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple minimal service class.
 */
public abstract class ASimpleService implements IAgentService {

    private final String fName;

    /**
     * The name is also used as the registration name by registerAsync.
     */
    protected ASimpleService(final String name) {
        fName = name;
    }

    /**
     * @return int the agent service version
     * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_getServiceVersion()
     */
    public final int IAgentService_getServiceVersion() {
        // This is always the current version, so the administrator's version check never rejects a
        // subclass.
        return ServiceAdministrator.kCurrentAgentServiceVersion;
    }

    /**
     * Method for starting this agent service
     * 
     * @param agent
     *            IAgent that we are running inside of
     * @param parameters
     *            Map of parameters unique to this service
     * @exception Exception
     *                If anything goes wrong
     * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_startService(com.dorratra.introscope.agent.IAgent, java.util.Map)
     */
    public final void IAgentService_startService(final IAgent agent, final Map parameters) throws Exception {
        // Final, so subclasses customise starting only through doStartService.
        doStartService(agent, parameters);
    }

    /**
     * @return {@link String} simple name of this service
     */
    public final String getName() {
        return fName;
    }

    /**
     * The registration operation for this service
     * 
     * @param agent
     *            IAgent to register with
     * @param administrator
     *            ServiceAdministrator used for registration
     */
    public final void registerAsync(final IAgent agent, final ServiceAdministrator administrator) {
        // The service is queued on the agent's shared async queue with an empty parameter map.
        // Starting happens later, and failures there are logged, not thrown to this caller.
        administrator.registerServiceAsync(agent, getName(), this, new HashMap());
    }

    /**
     * Start the service request. This is what sub-classes implement
     * 
     * @param agent
     *            {@link IAgent}
     * @param parameters
     *            {@link Map} parameters to send to start the service
     * @throws Exception
     *             if anything goes wrong
     */
    protected abstract void doStartService(final IAgent agent, final Map parameters) throws Exception;

}
