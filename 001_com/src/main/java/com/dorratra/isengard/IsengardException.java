/*
 * An exception type whose four constructors each hand no arguments, a message, a cause, or both
 * straight to AChainingException, adding no state of its own.
 */
package com.dorratra.isengard;

import com.dorratra.util.exception.AChainingException;

/**
 * IsengardComponent-specific exception class.
 */
public class IsengardException extends AChainingException {
    /**
     * Keeping this value unchanged lets serialized instances still be read when the class is
     * rebuilt.
     */
    private static final long serialVersionUID = -2415832958411960283L;

    public IsengardException() {
        super();
    }

    public IsengardException(String message) {
        super(message);
    }

    public IsengardException(Throwable cause) {
        super(cause);
    }

    public IsengardException(String message, Throwable cause) {
        super(message, cause);
    }
}
