package com.dorratra.introscope.acc.controller.service.exceptions;

/**
 * Unchecked. Utils.getExtHomePath throws it, wrapping the IOException, when the extension home
 * cannot be canonicalised.
 */
public class EnvNotAvailableException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /** Constructs an instance of <code>EnvNotAvailableException</code> with the specified
     * detail message.
     * @param message the detail message. */
    public EnvNotAvailableException(final String message)
    {
        super(message);
    }

    public EnvNotAvailableException(final Throwable ex)
    {
        super(ex);
    }

    public EnvNotAvailableException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

}
