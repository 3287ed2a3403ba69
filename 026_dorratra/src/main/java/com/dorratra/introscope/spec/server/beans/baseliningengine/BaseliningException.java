/*
 * Checked exception for baselining failures; its constructors pass the message and cause unchanged
 * to Exception.
 */
package com.dorratra.introscope.spec.server.beans.baseliningengine;

public class BaseliningException extends Exception {

    private static final long serialVersionUID = 4744102877192736766L;
    
    public BaseliningException() {
        super();
    }

    public BaseliningException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseliningException(String message) {
        super(message);
    }

    public BaseliningException(Throwable cause) {
        super(cause);
    }
    
}
