/*
 * Exception raised when an agent cannot be unmounted; both constructors attach the localizable key
 * "Unknown_Error", and the second also keeps an internal message.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown when agent cannot be unmounted because of some reason
 *
 */
public class AgentCannotBeUnmountedException extends ESEException
{

	 /**
     * serial uid
     */
    private static final long serialVersionUID = 5734265833195833733L;

    public AgentCannotBeUnmountedException()
    {
       super(new SimpleLocalizableMessage("Unknown_Error"));
    }
    
    public AgentCannotBeUnmountedException(String internalMessage)
    {
    	super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));    
    }
}
