/*
 * Registers a namer as the agent's appserver environment info callback, through which the
 * environment administrator gets the agent name that a subclass computes. Subclasses share the
 * separator constants when joining name parts.
 */
package com.ca.wily.introscope.agent.webappsupport;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackAlreadySetException;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.environment.IAppserverEnvironmentInfoCallback;

public abstract class AWebAppAgentNamer implements IAppserverEnvironmentInfoCallback {

    /**
     * JBossAgentNamer passes this and separatorReplacement to concatAndEscapeStrings when it joins
     * two name parts.
     */
    protected static final char separator = '/';
    protected static final char separatorReplacement = '_'; 


    private final IAgent fAgent;

    public AWebAppAgentNamer(IAgent agent) {
        fAgent = agent;
    }

    public void setAgentNamingCallback() {
        EnvironmentAdministrator envAdmin = getAgent().IAgent_getEnvironmentAdministrator();

        try {
            envAdmin.setAppserverEnvironmentInfoCallback(this);
        } catch (CallbackAlreadySetException cse) {
            // Only one callback can be set, and a second registration is not treated as an error:
            // the localized reason goes to info and the exception to verbose.
            getAgent().IAgent_getModuleFeedback().info(
                    cse.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(
                            getAgent().IAgent_getStringLocalizer()));
            getAgent().IAgent_getModuleFeedback().verbose(cse);
        }
    }

    protected IAgent getAgent() {
        return fAgent;
    }
}
