package com.dorratra.util.commandline;

import java.io.PrintWriter;

/**
 * A command line made of options, each handled by one of the parsers set with setParsers. parse()
 * walks the arguments in order and hands each one to the parser that has it as a name; a parser
 * whose option takes an argument reads it with consumeNextCommand.
 */
public class CommandLine
{
	private static final String kHelpIndent = "    ";
	private static final String kNameSeparator = ", ";

	private final String[] fCommandLineStrings;
	private ICommandLineParser[] fParsers = new ICommandLineParser[0];

	/**
	 * Index of the next argument that parse() or consumeNextCommand reads.
	 */
	private int fNextIndex;

	public CommandLine(String[] commandLineStrings)
	{
		fCommandLineStrings = commandLineStrings == null ? new String[0] : commandLineStrings;
	}

	protected void setParsers(ICommandLineParser[] parsers)
	{
		fParsers = parsers;
	}

	/**
	 * Parses all arguments from the first.
	 *
	 * @throws ParsingException for an argument that no parser has as a name, with the argument as
	 *         the message, or as thrown by a parser
	 */
	public void parse() throws ParsingException
	{
		fNextIndex = 0;
		while (fNextIndex < fCommandLineStrings.length)
		{
			String command = fCommandLineStrings[fNextIndex++];
			ICommandLineParser parser = findParser(command);
			if (parser == null)
			{
				throwParsingException(command);
			}
			parser.ICommandLineParser_parseCommand(this, command);
		}
	}

	private ICommandLineParser findParser(String command)
	{
		for (int i = 0; i < fParsers.length; i++)
		{
			String[] names = fParsers[i].ICommandLineParser_getCommandNames();
			for (int j = 0; j < names.length; j++)
			{
				if (names[j].equals(command))
				{
					return fParsers[i];
				}
			}
		}
		return null;
	}

	/**
	 * Takes the argument that follows the current option.
	 *
	 * @param missingArgumentMessage the message of the exception thrown when there is none
	 */
	protected String consumeNextCommand(String missingArgumentMessage) throws ParsingException
	{
		if (fNextIndex >= fCommandLineStrings.length)
		{
			throwParsingException(missingArgumentMessage);
		}
		return fCommandLineStrings[fNextIndex++];
	}

	protected void throwParsingException(String message) throws ParsingException
	{
		throw new ParsingException(message);
	}

	/**
	 * Prints each parser's names and argument prompt on a line and its help text indented below,
	 * in the order the parsers were set. Suppressed parsers are left out.
	 */
	protected void iterateParserHelp(PrintWriter output)
	{
		for (int i = 0; i < fParsers.length; i++)
		{
			ICommandLineParser parser = fParsers[i];
			if (parser.ISingleCommandHelpProvider_shouldSuppress())
			{
				continue;
			}
			StringBuilder line = new StringBuilder();
			String[] names = parser.ICommandLineParser_getCommandNames();
			for (int j = 0; j < names.length; j++)
			{
				if (j > 0)
				{
					line.append(kNameSeparator);
				}
				line.append(names[j]);
			}
			String prompt = parser.ISingleCommandHelpProvider_getArgumentPrompt();
			if (prompt != null)
			{
				line.append(' ').append(prompt);
			}
			output.println(line);
			output.println(kHelpIndent + parser.ISingleCommandHelpProvider_getHelpText());
		}
	}
}
