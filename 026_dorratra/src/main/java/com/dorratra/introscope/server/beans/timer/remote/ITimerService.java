package com.dorratra.introscope.server.beans.timer.remote;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.util.ICloseable;

/** Manages timers
 */
public interface ITimerService extends IMessageService
{
  /** Schedules a "one-off" timer based on given delay.
   * <p>
   * No additional timer will be registered based on the same Timer Notification.
   *        
   * @param delayTimeInMilliseconds the amount of time within which the event should be triggered
   * @param notification the notification which gets triggered
   * 
   * @throws ConnectionException
   */
  public ICloseable registerOneShotTimer(long delayTimeInMilliseconds, TimerNotification notification) throws ConnectionException;
  /** Schedules a "one-off" timer based on given delay.
   * <p>
   * No additional timer will be registered based on the same Timer Notification.
   *        
   * @param delayTimeInMilliseconds the amount of time within which the event should be triggered
   * @param notification the notification which gets triggered
   * 
   * @throws ConnectionException
   * 
   * @deprecated
   */
  @Deprecated
  public void registerOneShotTimer(int delayTimeInMilliseconds, TimerNotification notification) throws ConnectionException;

  /**
   * Schedules a timer which triggers the event periodically after the delay.
   * @param delayTimeTillFirst delay in milliseconds till the first run.
   * @param intervalTime interval in milliseconds after which the timer is triggered 
   * @param notification the notification which gets triggered
   * @throws ConnectionException
   */
  public void registerPeriodicTimer(long delayTimeTillFirst, long intervalTime, TimerNotification notification) throws ConnectionException;
  /**
   * Schedules a timer which triggers the event periodically after the delay.
   * @param delayTimeTillFirst delay in milliseconds till the first run.
   * @param intervalTime interval in milliseconds after which the timer is triggered 
   * @param notification the notification which gets triggered
   * @throws ConnectionException
   * 
   * @deprecated
   */
  @Deprecated
  public void registerPeriodicTimer(long delayTimeTillFirst, int intervalTime, TimerNotification notification) throws ConnectionException;

  /**
   * Schedules a timer which triggers the event periodically. First timer is triggered after intervalTime.
   * @param intervalTime interval in milliseconds after which the timer is triggered
   * @param notification the notification which gets triggered
   * 
   * @throws ConnectionException
   */
  public void registerPeriodicTimer(long intervalTime, TimerNotification notification) throws ConnectionException;
  /**
   * Schedules a timer which triggers the event periodically. First timer is triggered after intervalTime.
   * @param intervalTime interval in milliseconds after which the timer is triggered
   * @param notification the notification which gets triggered
   * 
   * @throws ConnectionException
   * 
   * @deprecated
   */
  @Deprecated
  public void registerPeriodicTimer(int intervalTime, TimerNotification notification) throws ConnectionException;
}
