/*
 * Builds the logback feedback backend for the agent. The constructor points LogbackBackend at the
 * file named by the agent's log config property, and getNativeFeedbackBackend returns the shared
 * LogbackBackend singleton.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.util.feedback.backend.IFeedbackBackend;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendFactory;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

public class LogbackBackendFactory implements NativeFeedbackBackendFactory {

    private final IAgent agent;

    public LogbackBackendFactory(IAgent agent) {
        this.agent = agent;
        IndexedProperties props = this.agent.IAgent_getIndexedProperties();
        String configFileName = props.getProperty("introscope.agent.log.config.file");
        // This must happen before the first getNativeFeedbackBackend call, because the singleton
        // reads the file name when it is created. When the property is set, the agent must be an
        // EnterpriseAgent, or the cast throws ClassCastException.
        if (configFileName != null) {
            // The configured name is resolved relative to the agent's core config directory
            ExtendedFile home = ((EnterpriseAgent) agent).IAgent_getAgentHome();
            // For example, a value of logback.xml with agent home H becomes
            // H/core/config/logback.xml.
            String configFile = home.getAbsolutePath() + "/core/config/" + configFileName;
            LogbackBackend.setLogFileName(configFile);
        }
    }

    @Override
    public IFeedbackBackend getNativeFeedbackBackend() {
        return LogbackBackend.getFeedbackBackend();
    }

}
