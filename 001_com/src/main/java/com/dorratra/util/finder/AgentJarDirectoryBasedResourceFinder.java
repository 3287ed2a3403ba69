package com.dorratra.util.finder;

import com.dorratra.introscope.agent.util.AgentJarPathFinder;

import java.io.File;

/**
 * Finds a file in a directory of the agent's home, the directory that holds the agent jar
 * (or the one above, where the jar is in a lib directory).
 */
public class AgentJarDirectoryBasedResourceFinder extends AFileResourceFinder
{
	private final String fSubDirectory;
	private final String fFileName;

	/**
	 * @param subDirectory the directory under the agent's home that holds the file
	 * @param fileName the file's name
	 * @param genericNameKey the message key of the resource's name
	 */
	public AgentJarDirectoryBasedResourceFinder(String subDirectory, String fileName, String genericNameKey)
	{
		super(genericNameKey);
		fSubDirectory = subDirectory;
		fFileName = fileName;
	}

	protected File[] getCandidateFiles(IResourceFinderFeedback feedback)
	{
		String home = AgentJarPathFinder.calculateAgentHomePath();
		if (home == null)
		{
			status(feedback, "Resource_Finder_No_Agent_Jar_Message", fSubDirectory);
			return new File[0];
		}
		return new File[] { new File(new File(home, fSubDirectory), fFileName) };
	}
}
