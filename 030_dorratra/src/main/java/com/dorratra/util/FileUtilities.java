package com.dorratra.util;

/**
 * Helpers for file names.
 */
public class FileUtilities
{
	/** Characters that no file name may hold on the common file systems. */
	private static final String kIllegalFileCharacters = "\\/:*?\"<>|";

	private FileUtilities()
	{
	}

	/**
	 * @return the name without the characters that file names may not hold (and without control
	 *         characters)
	 */
	public static String removeIllegalFileCharacters(String name)
	{
		if (name == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c >= ' ' && kIllegalFileCharacters.indexOf(c) < 0)
			{
				result.append(c);
			}
		}
		return result.toString();
	}
}
