package com.dorratra.util.properties.lockable;

/**
 * A comment or blank line of a profile, kept as it was read.
 */
public class CommentLine extends ProfileLine
{
	private final String fLine;

	public CommentLine(int lineNumber, String line)
	{
		super(lineNumber);
		fLine = line;
	}

	public String getLine()
	{
		return fLine;
	}

	public boolean isKey()
	{
		return false;
	}
}
