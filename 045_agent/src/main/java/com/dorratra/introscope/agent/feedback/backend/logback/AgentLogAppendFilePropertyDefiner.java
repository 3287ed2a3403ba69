/*
 * Supplies a logback configuration property for the file appender. It defaults to FILE and becomes
 * null only when the destination list is present and no entry equals LOGFILE, compared trimmed and
 * case-insensitively.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

public class AgentLogAppendFilePropertyDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        // The default stands when the property is absent or no agent is available. For example,
        // "CONSOLE" alone yields null, while "console, logfile" keeps FILE.
        String result = "FILE";
        try {
            IAgent agent = AgentShim.getAgent();

            IndexedProperties props = agent.IAgent_getIndexedProperties();
            String[] appenders = props.safeGetSeparatedProperty("introscope.agent.log.destination", ",");
            if (appenders != null) {
                boolean containsLogFile = false;
                for (String appender : appenders) {
                    if (appender.trim().equalsIgnoreCase("LOGFILE")) {
                        containsLogFile = true;
                        break;
                    }
                }
                if (!containsLogFile) {
                    result = null;
                }
            }

        } catch (AgentNotAvailableException e) {
            // Ignore and let the value get the default
        }
        return result;
    }
}
