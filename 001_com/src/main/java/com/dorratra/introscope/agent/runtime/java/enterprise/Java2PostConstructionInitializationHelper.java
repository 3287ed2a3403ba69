package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.IAgent;

/**
 * Holds the initialization callback that the start code (the Java agent, the auto probe or a
 * collector) gives before the agent is created, and runs it on the agent once it is.
 */
public final class Java2PostConstructionInitializationHelper
{
	private static volatile Java2PostConstructionInitializationCallBack sCallBack;

	private Java2PostConstructionInitializationHelper()
	{
	}

	/**
	 * @param callBack the callback to run on the agent; a later call replaces an earlier one
	 */
	public static void initialize(Java2PostConstructionInitializationCallBack callBack)
	{
		sCallBack = callBack;
	}

	/**
	 * Runs the callback, if one was given, on the new agent.
	 * @param agent the new agent
	 */
	public static void onPostConstructionInitialize(IAgent agent)
	{
		Java2PostConstructionInitializationCallBack callBack = sCallBack;
		if (callBack != null)
		{
			callBack.onPostConstructionInitialize(agent);
		}
	}
}
