package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Exception when changing the direct or indexed properties of an existing
 * hierarchy node.
 */
public class IllegalPropertyChangeException extends ESEException
{
    private static final long serialVersionUID = 160702227546613794L;

    public IllegalPropertyChangeException()
    {
        // Both constructors show the user the same localization key; only the internal message
        // differs.
        super(new SimpleLocalizableMessage("Illegal_Indexed_Properties_Change_Error"));
    }
    
    /**
     * Constructs a new exception with the specified detail message.
     *
     * @param   internalMessage     exception error message.
     */
    public IllegalPropertyChangeException(String internalMessage)
    { 
    	// internalMessage is kept apart from the localized user message.
    	super(internalMessage, new SimpleLocalizableMessage("Illegal_Indexed_Properties_Change_Error"));
    }
}
