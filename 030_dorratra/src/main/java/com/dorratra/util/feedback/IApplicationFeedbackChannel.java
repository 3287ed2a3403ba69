package com.dorratra.util.feedback;

import java.util.Properties;

/**
 * Application-wide feedback channel that can also configure the logging of the whole application.
 */
public interface IApplicationFeedbackChannel extends IModuleFeedbackChannel {

    /**
     * Applies the logging settings found in the properties (levels and destinations).
     */
    public void setConfiguration(Properties theConfiguration);

    /**
     * Makes the root logger, and this channel, log at VERBOSE level.
     */
    public void setRootVerbose();

    /**
     * @return <code>true</code> if the properties hold any logging settings
     */
    public boolean containsLoggingConfiguration(Properties theProperties);
}
