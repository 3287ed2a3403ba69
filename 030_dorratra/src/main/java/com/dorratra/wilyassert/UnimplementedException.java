package com.dorratra.wilyassert;

/**
 * Thrown by an operation that is not implemented.
 */
public class UnimplementedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnimplementedException() {
        super();
    }

    public UnimplementedException(String message) {
        super(message);
    }
}
