package com.dorratra.introscope.spec.metric;

/**
 * Unchecked: a state that the code does not expect, such as an unsupported metric type or a
 * checked exception that a path rules out.
 */
public class InternalException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public InternalException()
    {
        super();
    }

    public InternalException(String message)
    {
        super(message);
    }

    public InternalException(Throwable cause)
    {
        super(cause);
    }
}
