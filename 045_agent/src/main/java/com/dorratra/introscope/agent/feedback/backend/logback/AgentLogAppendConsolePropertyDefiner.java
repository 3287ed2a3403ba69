/*
 * Supplies a logback configuration property that is STDOUT when the agent's comma-separated log
 * destination list contains CONSOLE, compared trimmed and case-insensitively. It is null
 * otherwise, including when the list is absent or no agent is available.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

public class AgentLogAppendConsolePropertyDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        String result = null;
        try {
            IAgent agent = AgentShim.getAgent();

            IndexedProperties props = agent.IAgent_getIndexedProperties();
            // For example, " logfile , console" splits into two entries, and the second one
            // matches once it is trimmed.
            String[] appenders = props.safeGetSeparatedProperty("introscope.agent.log.destination", ",");
            if (appenders != null) {
                boolean containsConsole = false;
                for (String appender : appenders) {
                    if (appender.trim().equalsIgnoreCase("CONSOLE")) {
                        containsConsole = true;
                        break;
                    }
                }
                if (containsConsole) {
                    result = "STDOUT";
                }
            } else {
                result = null;
            }

        } catch (AgentNotAvailableException e) {
            result = null;
        }
        return result;

    }
}
