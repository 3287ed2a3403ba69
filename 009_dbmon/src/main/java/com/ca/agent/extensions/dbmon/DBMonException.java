package com.ca.agent.extensions.dbmon;

/**
 * This class is for handling the exceptions thrown by the Extension
 * 
 */
public class DBMonException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked exception that a command's execute may throw.
     */
    public DBMonException() {
        super();
    }

    public DBMonException(String message) {
        super(message);
    }

}
