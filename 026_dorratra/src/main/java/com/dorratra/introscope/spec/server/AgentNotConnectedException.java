package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown when an operation needs an agent that is not connected.
 */
public class AgentNotConnectedException extends ESEException
{
	private static final long serialVersionUID = 7121462054165994356L;

	/**
     * Create the exception with the default "agent not connected" message
     */
    public AgentNotConnectedException()
    {
        // The argument is a localization key, not display text.
        super(new SimpleLocalizableMessage("Agent_Not_Connected_Error"));
    }

    /**
     * Create the exception with the given messages
     * 
     * @param internalMessage
     * @param userMessage
     */
    public AgentNotConnectedException(String internalMessage, ILocalizableMessage userMessage)
    {
        // The internal message goes to logs. The user message is localized.
        super(internalMessage, userMessage);
    }
}
