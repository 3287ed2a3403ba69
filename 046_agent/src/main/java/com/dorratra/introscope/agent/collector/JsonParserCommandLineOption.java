/*
 * Command-line flag -useInternalParser or -u that, once parsed, makes shouldUseInternalJsonParser
 * return true. The collector reads it at start to choose the internal ARF message library instead
 * of the default GSON one. Its help entry reports itself as suppressed.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;

public class JsonParserCommandLineOption extends ACommandLineParser
{
	private boolean fUseInternalParser = false;

	private static final String[] kJsonParserOptions = { "-useInternalParser", "-u" };

	public JsonParserCommandLineOption()
	{
		super(kJsonParserOptions);
	}

	public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
	{
		fUseInternalParser = true;
	}

	public String ISingleCommandHelpProvider_getHelpText()
	{
		return "supressed";
	}

	public boolean ISingleCommandHelpProvider_shouldSuppress()
	{
		return true;
	}

	public boolean shouldUseInternalJsonParser()
	{
		return fUseInternalParser;
	}

}
