/*
 * Signals that an agent is still connected. The no-argument and one-string forms carry the
 * Unknown_Error user message, and only the two-argument form carries Agent_Still_Connected_Error.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class AgentStillConnectedException extends ESEException
{
    private static final long serialVersionUID = -4512622027957750637L;

    public AgentStillConnectedException()
    {
        super(new SimpleLocalizableMessage("Unknown_Error"));
    }

    public AgentStillConnectedException(String internalMessage)
    {
        super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
    }

    /**
     * isDetailed is not read; choosing this overload is what selects the specific message.
     */
    public AgentStillConnectedException(String internalMessage, boolean isDetailed)
    {
        super(internalMessage, new SimpleLocalizableMessage("Agent_Still_Connected_Error"));
    }

}
