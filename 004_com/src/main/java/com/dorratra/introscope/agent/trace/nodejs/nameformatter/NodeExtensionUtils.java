/*
 * Shared helpers for the Node.js name formatters: rebuilding a '|'-separated metric path with one
 * part replaced, and fetching the agent's feedback channel.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class NodeExtensionUtils {
	
	public static final String METRIC_SPLITTER = "\\|";
	public static final String ACTUAL_PATH = "Actual Path";
	public static final String DEFAULT_NAME = "Default";
	public static final String RESOURCE_SEPARATOR = "|";
	
	private static IModuleFeedbackChannel nodeExtensionLogger = null;
	
	private NodeExtensionUtils() {
		throw new IllegalStateException("Utility class");
	  }

	/**
	 * Splits on '|', replaces part pos only when it exists, and rejoins with '|': ("A|B|C|D", 3,
	 * "Default") gives "A|B|C|Default", while pos 5 returns the path rebuilt unchanged.
	 * String.split drops trailing empty parts, so "A|B|" comes back as "A|B".
	 */
	public static String replaceNthElement(String metric, int pos, String defaultValue) {
		
		String[] components = metric.split(METRIC_SPLITTER);
		StringBuilder response = new StringBuilder();
		if (components.length-1 >= pos) {
			components[pos] = defaultValue;
		}
		for (int i=0;i<components.length-1; i++) {
			response.append(components[i]).append("|");
		}
		response.append(components[components.length-1]);
		
		return response.toString();
	}
	
	/**
	 * Asks the agent for its feedback channel on every call and caches it; if the agent is
	 * unavailable, the last cached channel is returned, or null if none was ever obtained.
	 */
	public static IModuleFeedbackChannel getLogger() {
		try {
			nodeExtensionLogger = AgentShim.getAgent().IAgent_getModuleFeedback();
		} catch (AgentNotAvailableException e) {
			if (nodeExtensionLogger != null) {
				nodeExtensionLogger.error("Failed to get agent in NodeUtils");
			}
		} 
		return nodeExtensionLogger;
		
	}
	
}
