/*
 * Provides a checked exception for user-management errors, built from a plain message or from a
 * MessageFormat pattern and its arguments, with or without a cause.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.text.MessageFormat;

public class UserMgmtException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserMgmtException(String userMessage) {
        super(userMessage);
    }

  
    /**
     * The pattern follows MessageFormat rules, so "{0}" becomes args[0] and single quotes act as
     * escapes.
     */
    public UserMgmtException (String format, Object... args) {
        super(MessageFormat.format(format, args));
    }
    
    public UserMgmtException(Throwable t, String format, Object... args) {
        super(MessageFormat.format(format, args), t);
    }
    
    public UserMgmtException(String userMessage, Throwable cause) {
        super(userMessage, cause);
    }


}
