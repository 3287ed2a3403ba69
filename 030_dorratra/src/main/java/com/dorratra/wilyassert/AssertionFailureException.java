package com.dorratra.wilyassert;

/**
 * Thrown where the code finds that something it relies on does not hold and it cannot go on.
 */
public class AssertionFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AssertionFailureException() {
        super();
    }

    public AssertionFailureException(String message) {
        super(message);
    }
}
