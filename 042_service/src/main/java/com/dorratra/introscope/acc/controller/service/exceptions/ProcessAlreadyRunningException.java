/*
 * Unchecked exception whose no-argument form carries a fixed message; the other form wraps a given
 * cause instead.
 */
package com.dorratra.introscope.acc.controller.service.exceptions;

public class ProcessAlreadyRunningException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProcessAlreadyRunningException()
    {
        super("ACC Controller Process already running");
    }

    public ProcessAlreadyRunningException(final Throwable ex)
    {
        super(ex);
    }
}
