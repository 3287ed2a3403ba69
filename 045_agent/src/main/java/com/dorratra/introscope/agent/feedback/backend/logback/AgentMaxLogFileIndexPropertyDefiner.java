/*
 * Supplies the maximum rollover index for the logback configuration. It returns the property text
 * only when that text parses as an integer from 1 to 20, and null in every other case, each
 * rejection being logged as a warning.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

public class AgentMaxLogFileIndexPropertyDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        String maxLogFileIndex = null;
        try {
            IAgent agent = AgentShim.getAgent();
            IndexedProperties props = agent.IAgent_getIndexedProperties();

            // An unset property gives null here, which Integer.valueOf rejects with
            // NumberFormatException. That case therefore takes the "is not a number" branch and
            // prints the value as null.
            maxLogFileIndex = props.getProperty("introscope.agent.log.max.rollover.index");
            try {
                int maxIndex = Integer.valueOf(maxLogFileIndex);

                // The bounds are inclusive: "20" is returned as written, while "0" or "21" logs a
                // warning and yields null.
                if (maxIndex < 1 || maxIndex > 20) {
                    agent.IAgent_getModuleFeedback().warn(
                        "Property introscope.agent.log.max.rollover.index"
                            + " value " + maxIndex + " is out of range [1..20]");
                    return null;
                }
                return maxLogFileIndex;
            } catch (NumberFormatException e) {
                agent.IAgent_getModuleFeedback().warn(
                    "Property introscope.agent.log.max.rollover.index"
                        + " value "
                        + maxLogFileIndex + " is not a number.");
                return null;
            }

        } catch (AgentNotAvailableException e) {
            return null;
        }
    }

}
