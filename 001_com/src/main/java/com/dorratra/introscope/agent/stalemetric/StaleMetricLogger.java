/*
 * Holds one cached feedback channel from the agent, used for logging by all the stale-metric
 * classes.
 */
package com.dorratra.introscope.agent.stalemetric;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class StaleMetricLogger {

    private static IModuleFeedbackChannel staleMetricLogger = null;

    private StaleMetricLogger() {
    }

    public static void initialize(IAgent agent) {
        if (staleMetricLogger == null) {
            staleMetricLogger = agent.IAgent_getModuleFeedback();
        }
    }

    public static IModuleFeedbackChannel getLogger() {
        // The channel is fetched lazily if initialize was not called. If no agent is available,
        // the exception is swallowed and null is returned.
        if (staleMetricLogger == null) {
            try {
                staleMetricLogger = AgentShim.getAgent().IAgent_getModuleFeedback();
            }
            catch (AgentNotAvailableException e) {
            }
        }
        return staleMetricLogger;
    }
}
