package com.dorratra.introscope.agent.runtime;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;

/**
 * Makes the agent of this runtime, the Java enterprise agent, for the agent shim.
 */
public final class NativeConcreteAgentFactory
{
	private NativeConcreteAgentFactory()
	{
	}

	/**
	 * Creates the agent. The caller initializes it afterwards through
	 * {@link EnterpriseAgent#postConstructionInitialize()}.
	 *
	 * @param feedback the shim's feedback channel, which the agent takes over
	 * @param mainClassName the main class of the application, from which the agent name is made,
	 * or null
	 * @return the new agent
	 * @throws InterruptedException if the creating thread is interrupted
	 * @throws BadlyFormedNameException if no valid metric names can be made for the agent
	 */
	public static EnterpriseAgent newConcreteAgent(AApplicationFeedbackChannel feedback, String mainClassName)
		throws InterruptedException, BadlyFormedNameException
	{
		return new Java2EnterpriseAgent(feedback, mainClassName);
	}
}
