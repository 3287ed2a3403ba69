/*
 * Caches one feedback channel, taken from the agent when the class is initialized, for classes
 * built before the service starts. If that lookup throws, the cached value stays null.
 */
package com.dorratra.introscope.agent.trace.cloudattr.appservice;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class LogModuleHolder {

	private static IModuleFeedbackChannel logger = getLogger();

	private LogModuleHolder() {
	};

	public static IModuleFeedbackChannel getLoggerInstance() {
		return logger;
	}
	
	private static IModuleFeedbackChannel getLogger() {
		IModuleFeedbackChannel logger = null;
		try {
			logger = AgentShim.getAgent().IAgent_getModuleFeedback();
		} catch (Exception e) {
		}
		return logger;
	}
}
