package com.dorratra.util.exception;

/**
 * Thrown where a throwable turns up that the code does not expect and cannot handle, such as a checked exception
 * that cannot happen on that path. The throwable is kept as the cause.
 */
public class UnexpectedExceptionError extends AChainingError {

    private static final long serialVersionUID = 1L;

    public UnexpectedExceptionError() {
        super();
    }

    public UnexpectedExceptionError(String message) {
        super(message);
    }

    public UnexpectedExceptionError(Throwable cause) {
        super(cause);
    }

    public UnexpectedExceptionError(String message, Throwable cause) {
        super(message, cause);
    }
}
