/*
 * TypeException subtype with an optional plain message.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.TypeException;

public class UnknownTypeException extends TypeException
{
    private static final long serialVersionUID = 2094716385194051282L;

    public UnknownTypeException()
    {
        super();
    }

    public UnknownTypeException(String message)
    {
        super(message);
    }
}
