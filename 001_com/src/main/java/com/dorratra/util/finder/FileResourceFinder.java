package com.dorratra.util.finder;

import java.io.File;

/**
 * Finds the file that a system property names.
 */
public class FileResourceFinder extends AFileResourceFinder
{
	private final String fSystemPropertyKey;

	/**
	 * @param systemPropertyKey the system property whose value is the file's path
	 * @param genericNameKey the message key of the resource's name
	 */
	public FileResourceFinder(String systemPropertyKey, String genericNameKey)
	{
		super(genericNameKey);
		fSystemPropertyKey = systemPropertyKey;
	}

	protected File[] getCandidateFiles(IResourceFinderFeedback feedback)
	{
		String path = System.getProperty(fSystemPropertyKey);
		if (path == null || path.trim().length() == 0)
		{
			status(feedback, "Resource_Finder_Property_Not_Set_Message", fSystemPropertyKey);
			return new File[0];
		}
		return new File[] { new File(path.trim()) };
	}
}
