package com.dorratra.introscope.agent;

/**
 * A thread made by the agent's thread factories. Tracers check for this exact class so that the
 * agent's own threads are not traced.
 */
public class AgentFactoryThread extends Thread
{
	/**
	 * @param group the thread group, or null for the group of the creating thread
	 * @param target the work of the thread
	 * @param name the name of the thread
	 */
	public AgentFactoryThread(ThreadGroup group, Runnable target, String name)
	{
		super(group, target, name);
	}
}
