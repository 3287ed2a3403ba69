/*
 * Supplies the Logback property for the highest log rollover index, read from the agent's indexed
 * properties under "introscope.agent.log.max.rollover.index". A value that parses as an integer
 * from 1 to 20 is returned as the original string. A value out of that range or not a number is
 * reported as a warning through the agent's module feedback and replaced by "4".
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

public class AgentMaxLogFileIndexPropertyDefiner extends PropertyDefinerBase {
    public String getPropertyValue() {
        try {
            IAgent agent = AgentShim.getAgent();
            final IndexedProperties props = agent.IAgent_getIndexedProperties();
            final String maxLogFileIndex = props.getProperty("introscope.agent.log.max.rollover.index");
            try {
                // A missing property reaches Integer.valueOf as null and throws
                // NumberFormatException, so it also gets a warning and the default. For example,
                // "25" or "0" returns "4".
                final int maxIndex = Integer.valueOf(maxLogFileIndex);
                if (maxIndex < 1 || maxIndex > 20) {
                    String message = "Property " + "introscope.agent.log.max.rollover.index" + " value " + maxIndex
                            + " is out of range [" + 1 + ".."
                            + 20 + "]; using default value "
                            + "4" + " instead.";
                    agent.IAgent_getModuleFeedback().warn(message);
                    return "4";
                }
            } catch (NumberFormatException e) {
                String message = "Property " + "introscope.agent.log.max.rollover.index" + " value "
                        + maxLogFileIndex + " is not a number; using default value "
                        + "4" + " instead.";
                agent.IAgent_getModuleFeedback().warn(message);
                return "4";
            }
            return maxLogFileIndex;
        } catch (AgentNotAvailableException e1) {
            // With no agent there are no properties to read, so no value is defined.
            return null;
        }
    }
}
