package com.dorratra.apm.model.data.exception;

/**
 * Reported when a query of application model data would give back more rows than the server hands
 * out in one answer.
 */
public class TooManyRowsRetrievedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TooManyRowsRetrievedException(String message) {
        super(message);
    }
}
