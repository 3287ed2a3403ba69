/*
 * A checked exception that keeps a message and the exception that caused it.
 */
package com.dorratra.introscope.agent.util;

public class ReflectionLookupException extends Exception {

    private static final long serialVersionUID = 1L;
	
	public ReflectionLookupException(String message, Exception e) {
        super(message, e);
    }
}
