package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader that refers to the agent jar (where it's located)
 * as a search path. So it should not at the same time be used to
 * re-load any classes found in the agent jar. And it should not
 * be used with recursive class loading.
 *
 */
public class AgentResourceClassLoader extends URLClassLoader {
	
	private static IAgent agent;
	
	static {
		try {
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException anae) {
			// that's OK.
		}
	}

	/**
	 * Initialize an AgentResourceClassLoader with the passed
	 * path.
	 * 
	 * @param path the path to the jar file to use with this class loader.
	 */
	private AgentResourceClassLoader(String path) {
		// A null path or a missing file gives a loader with no URLs, which only delegates to its
		// parent.
		this(toUrls(path));
	}
	
	/**
	 * Initialize an AgentResourceClassLoader with the passed
	 * list of URL.
	 * 
	 * @param urls the URLs to use with this class loader.
	 */
	private AgentResourceClassLoader(URL[] urls) {
		super(urls);
	}

	/**
	 * Convert the file path to an array of URLs, if the file at the
	 * path can be located.
	 * 
	 * @param path the path of the file to locate
	 * @return an array of URLs if the file can be located, or
	 * an empty array if not
	 */
	private static URL [] toUrls(String path) {
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				try {
					return new URL [] { file.toURI().toURL() };
				} catch (MalformedURLException e) {
					if (agent != null) {
						agent.IAgent_getModuleFeedback().debug(e.getMessage());
					}
				}
			}
		}
		return new URL [0];
	}
	
	public static AgentResourceClassLoader getInstance() {
		// The holder class is initialized on the first call. The jar path is therefore resolved
		// once and lazily, and class initialization guarantees a single instance across threads.
		return Holder.INSTANCE;
	}
	
	private static class Holder {
		private static final AgentResourceClassLoader INSTANCE = 
			new AgentResourceClassLoader(AgentJarPathFinder.findAgentJarPath());
	}
	
}
