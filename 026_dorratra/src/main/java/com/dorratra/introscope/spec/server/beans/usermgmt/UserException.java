package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.util.exception.AChainingException;

import java.text.MessageFormat;

/**
 * User/Group exceptions normally can be shown to the users (in a dialog box),
 *   i.e., they're user-friendly.
 */
public class UserException extends AChainingException {
  private static final long serialVersionUID = 1L;

  public UserException(String userMessage) {
    super(userMessage);
  }

  /**
   * The pattern is formatted with MessageFormat, so literal apostrophes must be doubled.
   */
  public UserException(String messageFormat, Object... args) {
    super(MessageFormat.format(messageFormat, args));
  }

  public UserException(Throwable cause, String userMessage) {
    super(userMessage, cause);
  }

  /**
   * The cause comes first here. The (Throwable, String) form uses its message verbatim.
   */
  public UserException(Throwable t, String messageFormat, Object... args) {
    super(MessageFormat.format(messageFormat, args), t);
  }
}
