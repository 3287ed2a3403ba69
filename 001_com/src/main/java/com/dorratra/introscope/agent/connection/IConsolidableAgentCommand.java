package com.dorratra.introscope.agent.connection;

/**
 * A command that can absorb later commands with the same key, so that only one of them is sent.
 */
public interface IConsolidableAgentCommand
{
	/**
	 * @return the key under which commands are consolidated
	 */
	public String getKey();

	/**
	 * Takes over the data of a later command with the same key.
	 * @param command the later command, may be null
	 */
	public void merge(IConsolidableAgentCommand command);
}
