package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.text.MessageFormat;

/**
 * Groups and users are Versionable. 
      This allows optimistic updates.
 */
public class StaleObjectException extends UserMgmtException {
  public StaleObjectException(String userMessage) {
    super(userMessage);
  }

  /**
   * The message goes through MessageFormat, so braces mark argument slots and single quotes must
   * be doubled to appear.
   */
  public StaleObjectException(String messageFormat, Object... args) {
    super(MessageFormat.format(messageFormat, args));
  }
}
