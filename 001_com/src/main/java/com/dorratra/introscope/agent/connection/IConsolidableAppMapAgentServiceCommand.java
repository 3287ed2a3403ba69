package com.dorratra.introscope.agent.connection;

/**
 * This interface is meant to be used by commands that implement IAppMapAgentServiceCommand, and need to support command consolidation.
 * Typically a consolidated command will need to store away state variables because it merges with other commands.
 * 
 */
public interface IConsolidableAppMapAgentServiceCommand extends IConsolidableAgentCommand, IAppMapAgentServiceCommand
{

    /**
     * Merges state variables of commands being consolidated
     */
    public void merge (IConsolidableAgentCommand command);

    /**
     * Key used to uniquely identify a command
     */
    public String getKey ();
}
