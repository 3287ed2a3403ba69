package com.dorratra.introscope.agent.biztrxhttp.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;

/**
 * Agent service entry for this bundle. Starting it keeps nothing from the agent or the parameters.
 */
public class BizHttpTrxService implements IAgentService
{
	// The Agent's Module Feedback Channel
	private IModuleFeedbackChannel fLogger;
	
	// The Agent's StringLocalizer
	private IStringLocalizer fLocalizer;

	/**
	 * Empty constructor
	 */
	public BizHttpTrxService() {}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_startService(com.dorratra.introscope.agent.IAgent, java.util.Map)
	 */
	public void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
		
	}


	/**
	 * @return the service version
	 */
	public int IAgentService_getServiceVersion() {
		return 2;
	}

}
