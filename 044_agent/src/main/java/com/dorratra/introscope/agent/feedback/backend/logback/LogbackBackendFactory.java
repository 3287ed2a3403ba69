/*
 * Builds the agent's feedback backend on Logback. The constructor resolves the configuration file
 * as agent home + "/core/config/" + the "introscope.agent.log.config.file" property, defaulting to
 * "agent-logback-configuration.xml", and hands it to LogbackBackend. getNativeFeedbackBackend
 * falls back to the System.out backend when Logback cannot provide one.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.util.feedback.backend.IFeedbackBackend;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendFactory;
import com.dorratra.util.feedback.backend.SystemOutBackend;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

public class LogbackBackendFactory implements NativeFeedbackBackendFactory {

    private final IAgent agent;
    public static final String defaultConfigFileName = "agent-logback-configuration.xml";

    public LogbackBackendFactory(IAgent agent) {
        this.agent = agent;
        final IndexedProperties props = agent.IAgent_getIndexedProperties();
        String configFileName = props.getProperty("introscope.agent.log.config.file", defaultConfigFileName);
        if (configFileName != null) {
            // The cast requires the agent to be an EnterpriseAgent. Any other IAgent
            // implementation throws ClassCastException here.
            final ExtendedFile home = ((EnterpriseAgent) agent).IAgent_getAgentHome();
            final String configFile = home.getAbsolutePath() + "/core/config/" + configFileName;
            LogbackBackend.setLogFileName(configFile);
        }
    }

    @Override
    public IFeedbackBackend getNativeFeedbackBackend() {
        IFeedbackBackend backend;
        try {
            backend = LogbackBackend.getFeedbackBackend();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            backend = SystemOutBackend.getInstance().getNativeFeedbackBackend();
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
            backend = SystemOutBackend.getInstance().getNativeFeedbackBackend();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            backend = SystemOutBackend.getInstance().getNativeFeedbackBackend();
        }
        return backend;
    }
}
