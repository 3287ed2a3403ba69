package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Every message is wrapped in a SimpleLocalizableMessage. Constructors taking an exception keep it
 * as the cause.
 */
public class FigureAdaptorException extends ALocalizableException implements
        KThornhillConsoleStringsKeys
{

    /**
     * The serialization version of this class.
     */
    private static final long serialVersionUID = -8558426031034860453L;

    /**
     * Default constructor - results in generic "unknown error" being used
     */
    public FigureAdaptorException()
    {
        // With no argument, the message is the key "UnknownWidgetTranslatorError".
        super(new SimpleLocalizableMessage("UnknownWidgetTranslatorError")); 
    }
    /**
     * Basic constructor - results in supplied error message being used
     */
    public FigureAdaptorException(String errMessage)
    {
        super(new SimpleLocalizableMessage(errMessage)); 
    }

    /**
     * Secondary constructor - results in the message of the supplied exception
     * being used.
     */
    public FigureAdaptorException(Exception cause)
    {
		// A null cause throws NullPointerException here, and a cause with no message gives a null
		// message.
		super(cause, new SimpleLocalizableMessage(cause.getMessage()));
    }
    
    /**
     * Secondary constructor - keeps the supplied exception as the cause and
     * uses the supplied error message.
     */
    public FigureAdaptorException(Exception cause, String errMessage)
    {
    	super(cause, new SimpleLocalizableMessage(errMessage));
    }
}
