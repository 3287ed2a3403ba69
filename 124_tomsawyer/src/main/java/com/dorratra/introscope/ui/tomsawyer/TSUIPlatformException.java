/*
 * Checked exception for this UI layer, with constructors for no detail, a message alone, or a
 * message plus its underlying cause.
 */
package com.dorratra.introscope.ui.tomsawyer;

public class TSUIPlatformException
  extends Exception
{
  private static final long serialVersionUID = -5636121717606568705L;
  
  public TSUIPlatformException() {}
  
  public TSUIPlatformException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public TSUIPlatformException(String message)
  {
    super(message);
  }
}
