package com.dorratra.util.properties.lockable;

/**
 * One line of a {@link Profile}, written back as {@link #getLine()}.
 */
public abstract class ProfileLine
{
	private final int fLineNumber;

	protected ProfileLine(int lineNumber)
	{
		fLineNumber = lineNumber;
	}

	/**
	 * @return the line's number in the file it was read from, counting from 1
	 */
	public int getLineNumber()
	{
		return fLineNumber;
	}

	/**
	 * @return the text of the line, without a line separator
	 */
	public abstract String getLine();

	/**
	 * @return true for a key line, commented out or not
	 */
	public abstract boolean isKey();
}
