package com.dorratra.util.interactivecommand;

/**
 * A command typed by a user and run by {@link InteractiveCommandParser}.
 */
public interface IInteractiveCommand
{
	/**
	 * @return the name the command is typed by, in any case
	 */
	public String IInteractiveCommand_getName();

	/**
	 * @param arguments the words typed after the name; empty, never null
	 * @return the command's answer
	 */
	public String IInteractiveCommand_executeCommand(String[] arguments) throws InteractiveCommandException;
}
