package com.dorratra.introscope.spec.server.beans.clocksync;

public class ClockSyncException extends Exception
{

  private static final long serialVersionUID = 1L;
  /**
   * Stays 0 unless the (long, String) constructor is used. A 0 from getEstimatedSkew therefore can
   * mean either "no estimate" or "no skew".
   */
  private long estimatedSkew;

  /** 
   * Constructor
   */
  @Deprecated
  public ClockSyncException()
  {

  }

  /**
   * @param message the detail message. The detail message is saved for later retrieval by getMessage method.
   */
  public ClockSyncException(String message)
  {
    super(message);
  }

  /**
   * @param estimatedSkew the estimatedSkew which is saved for later retrieval by the getEstimatedSkew method.
   * @param message the detail message. The detail message is saved for later retrieval by getMessage method.
   */
  public ClockSyncException(long estimatedSkew, String message)
  {
    super(message);
    this.estimatedSkew = estimatedSkew;
  }
  
  /**
   * Constructor
   */
  public ClockSyncException(String message,Throwable t)
  {
    super(message,t);
  }

  /**
   * Constructor
   */
  public ClockSyncException(Throwable t)
  {
    super(t);
  }
  
  public long getEstimatedSkew(){
    return this.estimatedSkew;
  }

}
