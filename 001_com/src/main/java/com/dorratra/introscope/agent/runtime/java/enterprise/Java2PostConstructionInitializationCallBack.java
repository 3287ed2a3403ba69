package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.IAgent;

/**
 * The part of the agent's initialization that depends on how the agent was started (from a Java
 * agent's premain or agentmain, or from statically instrumented code). It runs when the agent has
 * been created.
 */
public interface Java2PostConstructionInitializationCallBack
{
	/**
	 * @param agent the new agent
	 */
	public void onPostConstructionInitialize(IAgent agent);
}
