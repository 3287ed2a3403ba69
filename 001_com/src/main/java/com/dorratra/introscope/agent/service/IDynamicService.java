package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

/**
 * <b>IDynamicService</b>
 * 
 * An agent service that can be stopped.
 */
public interface IDynamicService extends IAgentService {

    /**
     * Stop this service.
     * 
     * @param agent
     *            agent running this service
     * @throws Exception
     *             on any kind of failure.
     */
    void IAgentService_stopService(IAgent agent) throws Exception;
}
