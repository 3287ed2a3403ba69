package com.dorratra.introscope.spec.server.beans.clocksync;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * This interface is used to allow a running agent
 * to compute the offset of its local clock from
 * the clock of the server.
 */
public interface IClockSyncAgent extends IMessageService
{
  /**
   * @param clocksyncCallback the callback used to read the remote time.
   * @return an offset from the local clock, computed with the help of
   * the given ClockSyncHandshakeCallback.
   */
  long getTimeSkew(ClockSyncHandshakeCallback clocksyncCallback) throws ClockSyncException, ConnectionException;
}
