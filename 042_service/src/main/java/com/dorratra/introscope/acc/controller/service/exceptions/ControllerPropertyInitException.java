/*
 * Unchecked exception that carries either a message or a wrapped cause when setting up controller
 * properties fails.
 */
package com.dorratra.introscope.acc.controller.service.exceptions;

public class ControllerPropertyInitException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    public ControllerPropertyInitException(final String message)
    {
        super(message);
    }

    public ControllerPropertyInitException(final Throwable e)
    {
        super(e);
    }
}
