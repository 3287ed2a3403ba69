package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Helpers of the BusinessWorks extension.
 */
public final class TibcoBWUtils {

	private TibcoBWUtils() {
	}

	/**
	 * The agent's log, or the application log while no agent runs.
	 */
	public static IModuleFeedbackChannel getLogger() {
		try {
			return AgentShim.getAgent().IAgent_getModuleFeedback();
		} catch (AgentNotAvailableException e) {
			return new ApplicationFeedback("TibcoBW");
		}
	}
}
