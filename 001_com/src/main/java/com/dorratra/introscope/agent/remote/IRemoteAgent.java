package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.IAgent;

/**
 * An agent whose tracing is done by a collector in another process: its tracers send their
 * events as messages.
 */
public interface IRemoteAgent extends IAgent
{
	/**
	 * @return the next number of the agent's message sequence
	 */
	public long getNextSequence();

	/**
	 * @return the agent's ID for the calling thread
	 */
	public String getThreadId();

	/**
	 * @param message an event message for the collector
	 */
	public void sendEventMessage(String message);
}
