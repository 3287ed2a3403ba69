/*
 * Supplies the maximum log file size for the logback configuration. The property text is passed
 * through only if logback's FileSize can parse it; otherwise a warning is logged, the exception is
 * logged at debug level, and null is returned.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.util.FileSize;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

public class AgentMaxLogFileSizePropertyDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        String maxLogFileSize = null;
        try {
            IAgent agent = AgentShim.getAgent();
            IndexedProperties props = agent.IAgent_getIndexedProperties();
            maxLogFileSize = props.getProperty("introscope.agent.log.max.file.size");

            try {
                // FileSize.valueOf serves only as a check and its result is discarded, so logback
                // receives the original text, for example "10MB". An unset property skips the
                // check and stays null.
                if (maxLogFileSize != null) {
                    FileSize.valueOf(maxLogFileSize);
                }
            } catch (IllegalStateException e) {
                agent.IAgent_getModuleFeedback().warn(
                    "Property introscope.agent.log.max.file.size"
                        + " value " + maxLogFileSize + " is not a valid file size.");
                agent.IAgent_getModuleFeedback().debug("Caught exception: " , e);
                maxLogFileSize = null;
            } catch (IllegalArgumentException e) {
                agent.IAgent_getModuleFeedback().warn(
                    "Property introscope.agent.log.max.file.size"
                        + " value " + maxLogFileSize + " is not a valid file size.");
                agent.IAgent_getModuleFeedback().debug("Caught exception: ", e);
                maxLogFileSize = null;
            }

        } catch (AgentNotAvailableException e) {
            // Ignore and let the values get the default value
        }
        return maxLogFileSize;
    }

}
