/*
 * Serves a fixed array of extensions received from a server session. The constructor first has
 * ExtensionBroker finalize their class loader dependencies against this class's loader, so that
 * work is done before any query. Extension queries ignore the type filter and return the stored
 * array, while plugin queries gather the plugins of every extension that match the plugin type.
 */
package com.dorratra.introscope.console.thornhill.manager.extension;

import com.dorratra.util.extension.ExtensionBroker;
import com.dorratra.util.extension.IExtension;
import com.dorratra.util.extension.IExtensionBroker;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.extension.KExtensionConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * This implementation is created after the extensions have been fetched from the session.
 * 
 * @see IExtensionBroker
 * @see ExtensionBroker
 */
public class SessionExtensionBroker implements IExtensionBroker {
  private IExtension[] fExtensions;
  
  public SessionExtensionBroker(IModuleFeedbackChannel feedback, IExtension[] extensions) {
    fExtensions = extensions;
    ExtensionBroker.finalizeClassLoaderDependencies(feedback, extensions, this.getClass().getClassLoader());
  }
  
  public IExtension[] IExtensionBroker_getFilteredExtensionList(String extensionTypeFilter) {
    return fExtensions;
  }

  public IPlugin[] IExtensionBroker_getFilteredPluginList(String extensionTypeFilter, String pluginTypeFilter) {
    List plugins = new Vector();
    for (int i = 0; i < fExtensions.length; i++) {
      IPlugin[] plugins2 = fExtensions[i].IExtension_getFilteredPluginList(pluginTypeFilter);
      // Extensions with no matching plugins add nothing.
      if(plugins2.length > 0) {
        plugins.addAll((Collection) Arrays.asList(plugins2));
      }
    }    
    
    // Passing a zero-length array makes toArray allocate one of the right size; the result is
    // empty when nothing matches.
    return (IPlugin[])plugins.toArray(KExtensionConstants.kZeroLengthPluginArray);
  }
}
