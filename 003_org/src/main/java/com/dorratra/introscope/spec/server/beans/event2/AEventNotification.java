package com.dorratra.introscope.spec.server.beans.event2;

/**
 * This class provides a small default implementation of the event notification
 * interface.
 * 
 */
public abstract class AEventNotification implements IEventNotification
{
  /**
   * This class does nothing.
   */
  public AEventNotification()
  {
  }

  /**
   * {@inheritDoc}
   */
  public abstract void handleEvents(AEvent[] events);

  /**
   * {@inheritDoc}
   */
  public void reportException(Exception exception)
  {
    // do nothing.
  }

  /**
   * {@inheritDoc}
   */
  public void closing()
  {
    // do nothing.
  }

}
