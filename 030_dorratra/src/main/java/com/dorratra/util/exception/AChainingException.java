package com.dorratra.util.exception;

/**
 * Base of the checked exceptions that carry the throwable that caused them, so the cause is kept (and printed
 * with the stack trace) wherever the exception goes.
 */
public abstract class AChainingException extends Exception {

    private static final long serialVersionUID = 1L;

    protected AChainingException() {
        super();
    }

    protected AChainingException(String message) {
        super(message);
    }

    /**
     * The message is that of the cause.
     */
    protected AChainingException(Throwable cause) {
        super(cause);
    }

    protected AChainingException(String message, Throwable cause) {
        super(message, cause);
    }
}
