/*
 * Signals that a container was not found. Both constructors attach the generic Unknown_Error user
 * message, and one of them also takes internal text.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class ContainerNotFoundException extends ESEException
{
    private static final long serialVersionUID = 4559283330875381632L;

    public ContainerNotFoundException()
    {
        super(new SimpleLocalizableMessage("Unknown_Error"));
    }

    public ContainerNotFoundException(String internalMessage)
    {

        super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
    }

}
