package com.dorratra.util.exception;

/**
 * Base of the errors that carry the throwable that caused them, so the cause is kept (and printed with the
 * stack trace) wherever the error goes.
 */
public abstract class AChainingError extends Error {

    private static final long serialVersionUID = 1L;

    protected AChainingError() {
        super();
    }

    protected AChainingError(String message) {
        super(message);
    }

    /**
     * The message is that of the cause.
     */
    protected AChainingError(Throwable cause) {
        super(cause);
    }

    protected AChainingError(String message, Throwable cause) {
        super(message, cause);
    }
}
