/*
 * Gives ITemporaryInstrumentationNotification implementations a closing method that does nothing,
 * so subclasses do not have to write one.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class ATemporaryInstrumentationNotification implements ITemporaryInstrumentationNotification
{

  public void closing() throws ConnectionException {
  }
}
