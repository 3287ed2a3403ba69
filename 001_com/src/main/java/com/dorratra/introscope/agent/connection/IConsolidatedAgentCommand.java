package com.dorratra.introscope.agent.connection;

/**
 * A queued command that wraps a consolidable command and can be merged with others in the queue.
 */
public interface IConsolidatedAgentCommand extends IAgentCommand
{
	/**
	 * Merges the given command into this one.
	 * @param command a queued command with the same key
	 */
	public void add(IConsolidatedAgentCommand command);

	/**
	 * @return the wrapped consolidable command, or null if the wrapped command is not consolidable
	 */
	public IConsolidableAgentCommand getConsolidableAgentCommand();
}
