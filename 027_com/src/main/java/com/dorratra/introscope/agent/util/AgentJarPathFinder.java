package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;

import java.io.File;
import java.net.URL;

/**
 * Locates the agent jar and derives the agent home directory from it. The jar path is cached in a
 * system property after the first non-empty discovery.
 */
public class AgentJarPathFinder {
	
	private static final String PATH_PREFIX_FILE = "file:/";
	private static final String PATH_SEGMENT_LIB = "lib";
	private static final String JAR_PATH_KEY = "introscope.core.agent.jar.path";
	
	/**
	 * Stays null when AgentShim reports no agent, so every use checks for null first.
	 */
	private static IAgent agent = null;
	static {
		try {
			agent = AgentShim.getAgent();
		} catch( AgentNotAvailableException e ) {
			// Do nothing; the agent is optional here and only used for debug feedback.
		}
	}

	/**
	 * Returns null when no jar path is found, whereas the one-argument overload returns "" for
	 * null.
	 */
	public static String calculateAgentHomePath() {
		String agentJarPath = findAgentJarPath();
		
		if( agentJarPath == null )
			return null;

		return calculateAgentHomePath(agentJarPath);
	}
	
	/*
	 * given the agent jar path, always return the introscope_agent_home directory path.
	 *  the way we arrive at the path is by back tracking up the tree from the given "agentJarPath",
	 *  	so if agentJarPath="/a/b/c/wagent.jar" then our origin is in the same directory as the wagent.jar, which is "/a/b/c/".
	 *  
	 *  if we are in a ".../introscope_agent_home_path/lib/wagent.jar", then 2 levels are up to the introscope_agent_home_path
	 *   if we are in a ".../introscope_agent_home_path/Custom/wagent.jar", then 1 level is up to the introscope_agent_home_path 
	 */
	static String calculateAgentHomePath(String agentJarPath) {
		if( agentJarPath == null ) {
			return "";
		}
		
		File agentJarFile = new File(agentJarPath);
		File agentJarParentFile = agentJarFile.getParentFile();
		
		
		// Only a parent directory named exactly "lib" moves one more level up.
		// "/a/home/lib/wagent.jar" gives "/a/home", and "/a/home/Custom/wagent.jar" gives
		// "/a/home/Custom".
		if( agentJarParentFile.getName().equals(PATH_SEGMENT_LIB) ) { // we are in the lib dir, so one up
			 agentJarPath = agentJarParentFile.getParentFile().getAbsolutePath();
		} else {
			 agentJarPath = agentJarParentFile.getAbsolutePath();
		}
		return agentJarPath;
	}

	public static String findAgentJarPath() {
		
		// A value already set, even an empty one, is returned as is and discovery is skipped.
		String agentPath = System.getProperty(JAR_PATH_KEY);
		
		if( agentPath == null ) {
			try {
				agentPath = calculateAgentPath();
				
				// Only a non-empty result is stored, so a failed discovery is tried again on the
				// next call.
				if( agentPath != null && agentPath.length() > 0 ) {
					System.setProperty(JAR_PATH_KEY, agentPath);
				}
			} catch(Exception e ) {
				if( agent != null ) {
					agent.IAgent_getModuleFeedback().debug(e.getMessage());
				}
				
			}
			
		}
			
		return agentPath;
	}
	
	private static String calculateAgentPath() {
		Class<IAgent> clazz = com.dorratra.introscope.agent.IAgent.class;
		// The leading slash makes getResource treat the name as absolute rather than relative to
		// the class's package.
		String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
		URL url = clazz.getResource(classFileName);

		return calculateAgentPath(url);
	}

	/* This method takes the URL of a class located inside the agent jar
	 *  (e.g. jar:file:/C:/agent/wagent.jar!/com/dorratra/introscope/agent/IAgent.class )
	 *  or (e.g. jar:file:/opt/agent/wagent.jar!/com/dorratra/introscope/agent/IAgent.class)
	 *  
	 *  and returns the path of the jar file:
	 *  	1. Everything from "!/" on is cut off.
	 *      2. A leading "file:" is removed, keeping the slash that follows it.
	 *      3. "%20" is replaced by a space.
	 *  	e.g.: "/C:/agent/wagent.jar" or "/opt/agent/wagent.jar"
	 *  
	 *  Returns null if the URL is null or does not point into a jar.
	 * */
	static String calculateAgentPath(URL url) {

		if( url == null )
			return null;

		String urlPath = url.getPath();
		
		if( !urlPath.contains(".jar") ) {
			return null;
		}
		
		String path = urlPath.substring(0, urlPath.indexOf("!/"));

		if (path.startsWith(PATH_PREFIX_FILE)) {
			// Removes only the five characters "file:" and keeps the slash, so
			// "file:/C:/agent/wagent.jar" becomes "/C:/agent/wagent.jar".
			path = path.substring(PATH_PREFIX_FILE.length() - 1);
		}
		// Only "%20" is decoded, and other percent escapes stay as they are.
		path = path.replaceAll("%20", " ");

		return path;
	}
	


}
