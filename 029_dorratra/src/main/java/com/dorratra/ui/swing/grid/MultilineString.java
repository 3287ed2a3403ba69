package com.dorratra.ui.swing.grid;

/**
 * Text that a grid shows over several lines, one per line break.
 */
public class MultilineString
{
	private final StringBuilder fText;

	public MultilineString(String text)
	{
		fText = new StringBuilder(text == null ? "" : text);
	}

	/**
	 * Adds the text as a new line.
	 */
	public MultilineString append(String line)
	{
		if (fText.length() > 0)
		{
			fText.append('\n');
		}
		fText.append(line);
		return this;
	}

	public String[] getLines()
	{
		return fText.toString().split("\n");
	}

	public String toString()
	{
		return fText.toString();
	}
}
