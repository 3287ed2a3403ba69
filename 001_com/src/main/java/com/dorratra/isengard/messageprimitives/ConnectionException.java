package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a call over an Isengard connection fails: the connection is down, closed or timed
 * out. Every method of a message service interface declares it.
 */
public class ConnectionException extends IsengardException {
    private static final long serialVersionUID = 4526180372436153379L;

    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
