/*
 * Base for timer listeners that implement timerFired and ignore closing.
 */
package com.dorratra.introscope.server.beans.timer.remote;

public abstract class ATimerNotification
  implements ITimerNotification
{
  public abstract void timerFired(long time);

  public void closing()
  {
  }
}
