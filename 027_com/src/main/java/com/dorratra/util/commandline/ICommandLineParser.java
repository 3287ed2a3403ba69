package com.dorratra.util.commandline;

import com.dorratra.util.texthelp.ISingleCommandHelpProvider;

/**
 * Parses one option of a command line, under any of its names, and gives its help.
 */
public interface ICommandLineParser extends ISingleCommandHelpProvider
{
	/**
	 * @return the names the option is given by, such as "-help" and "-h"
	 */
	public String[] ICommandLineParser_getCommandNames();

	/**
	 * Called when the command line reaches one of this option's names. An option with an argument
	 * takes it through the command line's consumeNextCommand.
	 *
	 * @param commandLine the command line being parsed
	 * @param currentCommand the name as the user typed it
	 */
	public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		throws ParsingException;
}
