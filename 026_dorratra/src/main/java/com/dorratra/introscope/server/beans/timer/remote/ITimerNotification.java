package com.dorratra.introscope.server.beans.timer.remote;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * The client will implement this.  It will get called back when the timer fires.
 * 
 */

public interface ITimerNotification extends ICallback
{
  /**
   * delayBehind reports how late this firing is compared with its scheduled time.
   */
  public void timerFired(long delayBehind) throws ConnectionException;
}
