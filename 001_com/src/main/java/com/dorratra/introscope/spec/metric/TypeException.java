package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown where a type (of a metric, an element or a descriptor) is not the one that is needed.
 */
public class TypeException extends ESEException
{
    private static final long serialVersionUID = 1L;

    public TypeException()
    {
        super(new SimpleLocalizableMessage("Unknown_Error")); //$NON-NLS-1$
    }

    public TypeException(String message)
    {
        super(message, new LocalizedMessage(message));
    }
}
