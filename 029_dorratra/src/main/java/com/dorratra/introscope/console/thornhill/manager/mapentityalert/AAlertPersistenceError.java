/*
 * Base for alert persistence errors: it keeps the message and makes each subclass supply its own
 * toString.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

public abstract class AAlertPersistenceError {
    protected String     fErrorMessage;

    public AAlertPersistenceError(String errorMessage) {
        fErrorMessage = errorMessage;
    }


    @Override public abstract String toString();
}
