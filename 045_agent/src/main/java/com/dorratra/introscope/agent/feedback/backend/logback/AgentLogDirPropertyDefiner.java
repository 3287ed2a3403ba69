/*
 * Supplies the log directory for the logback configuration, read unchanged from the agent's log
 * directory property with no checking. It is null both when the property is unset and when
 * AgentShim reports no agent.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

public class AgentLogDirPropertyDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        String dir = null;
        try {
            IAgent agent = AgentShim.getAgent();
            IndexedProperties props = agent.IAgent_getIndexedProperties();
            dir = props.getProperty("introscope.agent.log.directory");

        } catch (AgentNotAvailableException e) {
            // Ignore and let the value get the default
        }
        return dir;
    }

}
