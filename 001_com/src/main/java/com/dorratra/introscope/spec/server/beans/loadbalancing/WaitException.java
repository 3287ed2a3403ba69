package com.dorratra.introscope.spec.server.beans.loadbalancing;

/**
 * Thrown by the load balancer when the agent must wait before it asks again.
 */
public class WaitException extends Exception
{
	private static final long serialVersionUID = -4290518392741765013L;

	private final long fWaitTime;

	/**
	 * @param waitTime how long to wait, in milliseconds
	 */
	public WaitException(long waitTime)
	{
		super("Wait " + waitTime + " ms");
		fWaitTime = waitTime;
	}

	/**
	 * @return how long to wait, in milliseconds
	 */
	public long getWaitTime()
	{
		return fWaitTime;
	}
}
