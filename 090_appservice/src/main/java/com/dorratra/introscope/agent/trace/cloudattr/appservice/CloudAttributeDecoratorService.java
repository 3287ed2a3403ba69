/*
 * Adds cloud attribute tagging to the agent. On start it switches to the agent's feedback channel,
 * probes once for an EC2 instance ID, then registers a CloudEventListener that tags transaction
 * trace events. Stopping only logs.
 */
package com.dorratra.introscope.agent.trace.cloudattr.appservice;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.agent.trace.cloudattr.appservice.aws.EC2IDFetcher;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

/**
 * A Service class for CloudAttributeDecoratorService
 * 
 */

public class CloudAttributeDecoratorService implements IDynamicService {

	private IModuleFeedbackChannel logger = LogModuleHolder.getLoggerInstance();

	@Override
	public void IAgentService_stopService(IAgent iAgent) throws Exception {
		logger.info("Cloud Attribute Decorator service ends");
	}

	@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	@Override
	public void IAgentService_startService(IAgent iAgent, Map map) throws Exception {
		logger = iAgent.IAgent_getModuleFeedback();
		logger.info("Cloud Attribute Decorator service starts");
		// The probe blocks until it finishes or times out, so the listener registered next reads a
		// settled instance ID rather than the defaults.
		EC2IDFetcher.getInstance().initializeInstanceID();
		iAgent.addTransactionTraceEventPostProcessor(new CloudEventListener());
	}
}
