package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;

import java.io.File;
import java.net.URL;

/**
 * Holds some utilities to retrieve the path of the agent jar.
 */
public class AgentJarPathFinder {
	
	/**
	 * A URL prefix indicating a local file
	 */
	private static final String PATH_PREFIX_FILE = "file:/";

	/**
	 * The name of a lib folder
	 */
	private static final String PATH_SEGMENT_LIB = "lib";

	/**
	 * The key used to get the agent jar path out of system properties.
	 */
	private static final String JAR_PATH_KEY = "introscope.core.agent.jar.path";
	
	private static IAgent agent;
	
	static {
		// Loading this class before the agent exists is allowed. agent then stays null, and debug
		// logging of failures is skipped.
		try {
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException anae) {
			// that's OK.
		}
	}

	/**
	 * Gets the path of the agent home, typically the introscope directory
	 * containing the "examples" and "lib" folders, based on the jar
	 * location.
	 * 
	 * @return the path of the agent home
	 */
	public static String calculateAgentHomePath() {
		String jarPath = findAgentJarPath();
		return (jarPath == null)? null: calculateAgentHomePath(jarPath);
	}
	
	/**
	 * Gets the path of the agent home, typically the introscope directory
	 * containing the "examples" and "lib" folders, based on the jar
	 * location.
	 *
	 * @param agentJarPath the path to the jar
	 * @return the path of the agent home
	 */
	static String calculateAgentHomePath(String agentJarPath) 
	{
		if (agentJarPath == null)
			return "";
		File agentFile = new File(agentJarPath);
		File folder = agentFile.getParentFile();
		// "/opt/agent/lib/Agent.jar" and "/opt/agent/Agent.jar" both give "/opt/agent". A bare
		// file name with no parent directory throws NullPointerException.
		if (folder.getName().equals(PATH_SEGMENT_LIB))
			agentJarPath = folder.getParentFile().getAbsolutePath();
		else
			agentJarPath = folder.getAbsolutePath();
		return agentJarPath;
	}	
	
	/**
	 * Tries to get the full path name of the agent jar, by gettting it out of the
	 * system properties. If it's not there, it is calculated using class resources.
	 * 
	 * @return the path name of the agent jar, or null in case of problems.
	 */
	public static String findAgentJarPath() {
		// The system property takes precedence. A computed non-empty path is stored there, so
		// later calls skip the resource lookup.
		String path = System.getProperty(JAR_PATH_KEY);
		if (path == null) {
			try {
				path = calculateAgentPath();
				if (path != null && path.length() > 0)
					System.setProperty(JAR_PATH_KEY, path);
			} catch (Exception e) {
				// Any failure, including a jar URL without "!/", yields null. It is logged only
				// when an agent is available.
				if (agent != null) {
					agent.IAgent_getModuleFeedback().debug(e.getMessage());
				}
			}
		}
		return path;
	}

	/**
	 * Calculates the path to the agent jar, based on the class resource for
	 * IAgent being in the agent jar.
	 * 
	 * @return the path to the agent jar, or null in case of problems.
	 */
	private static String calculateAgentPath() {
		Class<IAgent> clazz = IAgent.class;
		String classFileName = "/" + clazz.getName().replace('.','/') + ".class";
		URL url = clazz.getResource ( classFileName );
		return calculateAgentPath(url);
	}
	
	static String calculateAgentPath(URL url) 
	{
		if (url == null)
			return null;
		// we assume e.g. file:/opt/agent/Agent.jar!/com/dorratra/introscope/agent/IAgent.class
		String urlPath = url.getPath();
		if (!urlPath.contains(".jar"))
			return null;
		// "file:/opt/agent/Agent.jar!/com/.../IAgent.class" becomes "file:/opt/agent/Agent.jar".
		// Stripping one character less than the prefix keeps the leading slash:
		// "/opt/agent/Agent.jar".
		String path = urlPath.substring(0, urlPath.indexOf("!/"));
		if (path.startsWith(PATH_PREFIX_FILE))
			path = path.substring(PATH_PREFIX_FILE.length() - 1);
		// unescape any spaces
		path = path.replaceAll("%20", " "); 
		return path;
	}
}
