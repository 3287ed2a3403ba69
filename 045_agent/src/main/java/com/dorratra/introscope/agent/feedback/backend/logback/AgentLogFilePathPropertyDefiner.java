/*
 * Supplies the log file path for the logback configuration, read unchanged from the agent's log
 * file path property. An unset property and an unavailable agent both give null, so a caller
 * cannot tell the two cases apart.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

public class AgentLogFilePathPropertyDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        String logFilePath = null;
        try {
            IAgent agent = AgentShim.getAgent();
            IndexedProperties props = agent.IAgent_getIndexedProperties();
            logFilePath = props.getProperty("introscope.agent.log.file.path");

        } catch (AgentNotAvailableException e) {
            // Ignore and let the value get the default
        }
        return logFilePath;
    }

}
