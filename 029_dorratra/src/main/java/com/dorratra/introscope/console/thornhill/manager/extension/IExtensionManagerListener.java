/*
 * Callback run after ExtensionManager's available extensions change on connect or disconnect.
 */
package com.dorratra.introscope.console.thornhill.manager.extension;

import java.util.EventListener;

public interface IExtensionManagerListener extends EventListener {
  public void extensionsChanged(ExtensionManager extensionManager);
}
