/*
 * Persistence error tied to a map entity by name; toString gives the name, a colon and the
 * message, for example "Orders: timeout".
 */
package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

public class AlertPersistenceError extends AAlertPersistenceError {
    private String       fEntityName;
    
    public AlertPersistenceError(String mapEntityName, String errorMessage) {
        super(errorMessage);
        fEntityName = mapEntityName;
    }
    
    

    @Override
    public String toString() {
        return fEntityName + ": " + fErrorMessage;
    }
}
