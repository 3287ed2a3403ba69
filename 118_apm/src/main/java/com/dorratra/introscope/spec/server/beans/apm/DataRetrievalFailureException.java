package com.dorratra.introscope.spec.server.beans.apm;

/**
 * Thrown by the application model service when it cannot read the model's data from its store.
 * Unchecked: the service's methods do not declare it, their callers catch it where they can show
 * the failure.
 */
public class DataRetrievalFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataRetrievalFailureException(String message) {
        super(message);
    }

    public DataRetrievalFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
