package com.dorratra.introscope.agent.feedback.backend.logback;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.util.feedback.backend.IFeedbackBackend;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendFactory;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

/**
 * Factory for generation of Logback feedback backend for the Agent. 
 */
public class LogbackBackendFactory implements NativeFeedbackBackendFactory {

	/**
	 * The Agent to which this backend belongs.
	 */
	private final IAgent agent;

	/**
	 * The default name of the Logback configuration file
	 */
	public static final String defaultConfigFileName = "agent-logback-configuration.xml";
	
	/**
	 * Constructor.
	 * 
	 * @param agent 	the Agent to which this backend belongs.
	 */
	public LogbackBackendFactory(IAgent agent) {
		//initialize factory
		this.agent = agent;
		
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		String configFileName = props.getProperty("introscope.agent.log.config.file", defaultConfigFileName);
		// Resolves the file name against the agent home, e.g. home /opt/agent and x.xml give
		// /opt/agent/core/config/x.xml.
		if (configFileName != null) {
			//set logger config file to give to Logback
		    ExtendedFile home = ((EnterpriseAgent)agent).IAgent_getAgentHome();
		    String configFile = home.getAbsolutePath() + "/core/config/" + configFileName;
		    // Must run before the first LogbackBackend access, because the backend reads this
		    // static name only once, on creation.
		    LogbackBackend.setLogFileName(configFile);

		}
	}

    @Override
    public IFeedbackBackend getNativeFeedbackBackend() { 
    	// Every factory returns the same shared backend.
    	return LogbackBackend.getFeedbackBackend();
    }

}
