package com.dorratra.util.commandline;

/**
 * Thrown when the arguments of a command line cannot be parsed. The message is meant for the
 * user: it names the unknown argument, or says what is wrong with a known one.
 */
public class ParsingException extends Exception
{
	private static final long serialVersionUID = 5519265736018840617L;

	public ParsingException(String message)
	{
		super(message);
	}
}
