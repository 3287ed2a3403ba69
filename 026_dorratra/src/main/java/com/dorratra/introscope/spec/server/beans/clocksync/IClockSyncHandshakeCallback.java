package com.dorratra.introscope.spec.server.beans.clocksync;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Implemented by the side whose clock is read. Calls may cross a connection and fail with
 * ConnectionException.
 */
public interface IClockSyncHandshakeCallback extends IMessageService
{
  /**
   * Returns the current system time.
   * @return the current time in milliseconds.
   */
  long getCurrentTimeMillis() throws ConnectionException;
}
