package com.dorratra.introscope.spec.server.beans.appmap;

/**
 * Thrown by the app map service when it cannot read the map's data (e.g. from its store).
 * Unchecked: the map views catch it around application model calls that do not declare it.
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
