/*
 * Receives a remote command's callbacks; each hook has an empty default, so subclasses override
 * only what they need.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.util.text.ILocalizableException;

public abstract class ARemoteCommandObserver {
  public void noticeCommandResult(Object iCommandResult) {}

  public void noticeException(ILocalizableException iLocalizableException) {}

  public void noticeAboutToExecute() {}

}
