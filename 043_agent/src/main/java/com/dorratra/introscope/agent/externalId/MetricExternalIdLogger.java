/*
 * Keeps one shared feedback channel that the externalId code logs through; initialize stores the
 * agent's channel, and getLogger fetches it from the agent when still unset, returning null if the
 * agent is unavailable.
 */
package com.dorratra.introscope.agent.externalId;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MetricExternalIdLogger {

    private static IModuleFeedbackChannel metricExternalIdLogger = null;

    private MetricExternalIdLogger() {
    }

    public static void initialize(IAgent agent) {
        // Once a channel is set, later calls leave it unchanged.
        if (metricExternalIdLogger == null) {
            metricExternalIdLogger = agent.IAgent_getModuleFeedback();
        }
    }

    public static IModuleFeedbackChannel getLogger() {
        if (metricExternalIdLogger == null) {
            try {
                metricExternalIdLogger = AgentShim.getAgent().IAgent_getModuleFeedback();
            } catch (AgentNotAvailableException e) {

            }
        }

        return metricExternalIdLogger;
    }
}
