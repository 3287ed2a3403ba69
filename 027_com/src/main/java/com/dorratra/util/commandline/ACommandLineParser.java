package com.dorratra.util.commandline;

/**
 * Base of the option parsers: it holds the option's names, and by default the option takes no
 * argument and is listed in the help.
 */
public abstract class ACommandLineParser implements ICommandLineParser
{
	private final String[] fCommandNames;

	protected ACommandLineParser(String[] commandNames)
	{
		fCommandNames = commandNames;
	}

	public String[] ICommandLineParser_getCommandNames()
	{
		return fCommandNames;
	}

	public String ISingleCommandHelpProvider_getArgumentPrompt()
	{
		return null;
	}

	public boolean ISingleCommandHelpProvider_shouldSuppress()
	{
		return false;
	}
}
