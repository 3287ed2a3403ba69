package com.dorratra.util.finder;

import com.dorratra.introscope.agent.util.AgentJarPathFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a file in the configuration directory (core/config) of the agent's installation: first
 * that of the agent's home (the directory that holds the agent jar), then that of an
 * installation directory of the given name under the working directory.
 */
public class WilyDirectoryResourceFinder extends AFileResourceFinder
{
	private final String fInstallDirectoryName;
	private final String fFileName;

	/**
	 * @param installDirectoryName the name of the installation directory under the working
	 *        directory
	 * @param fileName the file's name
	 * @param genericNameKey the message key of the resource's name
	 */
	public WilyDirectoryResourceFinder(String installDirectoryName, String fileName, String genericNameKey)
	{
		super(genericNameKey);
		fInstallDirectoryName = installDirectoryName;
		fFileName = fileName;
	}

	private File inConfigDirectory(File installDirectory)
	{
		return new File(new File(new File(installDirectory, "core"), "config"), fFileName);
	}

	protected File[] getCandidateFiles(IResourceFinderFeedback feedback)
	{
		List result = new ArrayList();
		String home = AgentJarPathFinder.calculateAgentHomePath();
		if (home != null)
		{
			result.add(inConfigDirectory(new File(home)));
		}
		result.add(inConfigDirectory(new File(System.getProperty("user.dir"), fInstallDirectoryName)));
		return (File[]) result.toArray(new File[result.size()]);
	}
}
