package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The face the instrumented code and the agent's own start code see: it hands out the agent once
 * it has been created, and its feedback channel before that.
 */
public interface IAgentShim
{
	/**
	 * @return the feedback channel of the agent, or the shim's own channel while there is no agent
	 */
	public IModuleFeedbackChannel IAgentShim_getModuleFeedback();

	/**
	 * @return the agent; null only on the thread that is creating it
	 * @throws AgentNotAvailableException if there is no agent
	 */
	public IAgent IAgentShim_getAgent() throws AgentNotAvailableException;

	/**
	 * @param metric the metric in question
	 * @return true if the metric is shut off or the agent is not available
	 */
	public boolean IAgentShim_isMetricShutOff(AgentMetric metric);
}
