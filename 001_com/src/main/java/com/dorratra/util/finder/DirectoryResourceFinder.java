package com.dorratra.util.finder;

import java.io.File;

/**
 * Finds a file of a given name in a given directory.
 */
public class DirectoryResourceFinder extends AFileResourceFinder
{
	private final String fDirectory;
	private final String fFileName;

	/**
	 * @param directory the directory that holds the file
	 * @param fileName the file's name
	 * @param genericNameKey the message key of the resource's name
	 */
	public DirectoryResourceFinder(String directory, String fileName, String genericNameKey)
	{
		super(genericNameKey);
		fDirectory = directory;
		fFileName = fileName;
	}

	protected File[] getCandidateFiles(IResourceFinderFeedback feedback)
	{
		return new File[] { new File(fDirectory, fFileName) };
	}
}
