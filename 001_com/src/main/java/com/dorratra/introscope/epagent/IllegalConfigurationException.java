package com.dorratra.introscope.epagent;

import com.dorratra.util.exception.AChainingException;

/**
 * This wraps an exception or error that keeps us from being able to
 * boot up correctly.
 */
public class IllegalConfigurationException extends AChainingException {

	private static final long serialVersionUID = 4272454335327891281L;

   /**
    * The constructors are package-private, so only classes in this package can throw this
    * exception.
    */
   IllegalConfigurationException(String reason) { super(reason); }
   IllegalConfigurationException(String reason, Throwable cause) { super(reason, cause); }
   IllegalConfigurationException(Throwable cause) { super(cause); }
}
