/*
 * Supplies a Logback property value for the agent log directory: the profile property
 * "introscope.agent.log.directory" if set, otherwise "logs" under the canonical agent home path.
 * It returns null while AgentShim has no agent, and an agent that is not an EnterpriseAgent throws
 * ClassCastException.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

/**
 * Helper class that defines agent log file location for logging within Logback configuration file. 
 */
public class AgentLogDirPropertyDefiner extends PropertyDefinerBase {

	@Override
	public String getPropertyValue() {
		try {
			IAgent agent = AgentShim.getAgent();
			IndexedProperties props = agent.IAgent_getIndexedProperties();
		    ExtendedFile agentHomeDir = ((EnterpriseAgent)agent).IAgent_getAgentHome();
			String dir=props.getProperty("introscope.agent.log.directory", agentHomeDir.safeGetCanonicalPath(".") + "/logs");
			return dir;
		}
		catch (AgentNotAvailableException e) {
			return null;
		}
	}

}
