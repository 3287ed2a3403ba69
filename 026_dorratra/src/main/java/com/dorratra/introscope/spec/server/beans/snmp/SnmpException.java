package com.dorratra.introscope.spec.server.beans.snmp;

import com.dorratra.util.exception.AChainingException;

/**
 * Checked exception for SNMP publishing and notification failures. It can carry an optional cause.
 */
public class SnmpException
  extends AChainingException 
{
  private static final long serialVersionUID = 3249988179519477758L;

  /**
   * Construct new exception to repreent a chain of errors.
   */
  public SnmpException() {
    super();
  }

  /**
   * Construct new exception to represemt a chain of errors.
   * @param message exception text to provide to the hierarchy.
   */ 
  public SnmpException(final String message) {
      super(message);
  }

  /**
   * Construct new exception to represent a chain of errors.
   * @param  cause previous exceptin in the chain.
   */
  
  public SnmpException(final Throwable cause) {
      super(cause);
  }

  /**
   * Construct new exception to represent a chain of errors.
   * @param  message string to clarify the exception in the set of errors preceding it
   * @param  cause ancestor exception to append to the current chain
   */
  
  public SnmpException(final String message, final Throwable cause) {

    super(message, cause);
  }

  /**
   * Override method to provide a textual representation of the exception and its cause.
   * @return textual representation of this exception followed by its cause, if any.
   */
  
  public String toString() {
      String myValue = super.toString();
      // With no cause, the result is just the superclass text.
      if (getCause() != null) {
          // The cause's own toString is appended. If the cause is itself an SnmpException, its
          // "Caused by" text nests, so the whole chain ends up on one line.
          myValue += " Caused by: " + getCause().toString();
      }
      return myValue;
  }

}
