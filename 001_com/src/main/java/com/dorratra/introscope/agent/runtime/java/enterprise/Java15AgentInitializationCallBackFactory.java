package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.internal.Java15AgentInitializationCallBack;

/**
 * Makes the initialization callback for an agent that was not started by the Java agent's
 * premain: one started by agentmain, by statically instrumented code or by a collector.
 */
public final class Java15AgentInitializationCallBackFactory
{
	private Java15AgentInitializationCallBackFactory()
	{
	}

	/**
	 * @return a new callback for an agent not started from premain
	 */
	public static Java2PostConstructionInitializationCallBack createObject()
	{
		return new Java15AgentInitializationCallBack(false);
	}
}
