/*
 * Supplies console plugins from one of two sources and keeps OSGi bundles in step with the server
 * session. Construction does nothing in web view; otherwise it uninstalls bundles left from an
 * earlier run and picks local or remote mode from a preference. Local mode loads extensions from
 * an installation directory through an ExtensionBroker. Remote mode registers a connection
 * listener: on session creation, connected swaps in a SessionExtensionBroker built from the
 * server's extensions, registers their class loaders, downloads and installs plugin jars as
 * bundles and notifies listeners, while disconnected and teardown uninstall those bundles. The
 * broker is replaced over time, so every query answers from whichever broker is current.
 */
package com.dorratra.introscope.console.thornhill.manager.extension;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin;
import com.dorratra.introscope.spec.server.beans.extension.ICentralizedExtensionManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.util.PluginData;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.StringUtils;
import com.dorratra.util.extension.ExtensionBroker;
import com.dorratra.util.extension.IExtensionBroker;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.extension.ShallowJarExtensionLocator;
import com.dorratra.util.io.ExtendedFile;
import org.quadevex.jxutil.io.StreamCopier;
import com.dorratra.util.properties.NotifyingIndexedProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.event.EventListenerList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

public class ExtensionManager extends AThornhillConsoleManager {

  /**
   * Extension point id read from the Eclipse registry by getEclipseConsoleExtensions.
   */
  private static final String CONSOLE_SERVICE_EXTENSION_POINT_NAME = "com.dorratra.introscope.workstation.consoleService";    //$NON-NLS-1$
  
  static final String CLASS_EXTENSION_ATTRIBUTE_NAME = "class";    //$NON-NLS-1$

  /**
   * Directory name for downloaded plugin jars; a bundle whose location contains this name is
   * treated as provisioned by this manager.
   */
  private static final String WS_EXT_DIR = "ws-plugins";      //$NON-NLS-1$

  public static final String ConsoleMenuPluginType = Messages.getString("ExtensionManager.ConsoleMenuPlugin_Log");     //$NON-NLS-1$

  public static final String ConsoleServicePluginType = Messages.getString("ExtensionManager.ConsoleServicePlugin_Log");     //$NON-NLS-1$

  private IExtensionBroker extensionBroker;
  
  /**
   * Holds the listeners notified by fireExtensionsChanged.
   */
  protected EventListenerList listenerList = new EventListenerList();

  private boolean fUseRemoteExtensions;
  
  /**
   * Bundles installed by loadRemotePlugins during this run; it is emptied when they are
   * uninstalled on disconnect or teardown.
   */
  private final List<Bundle> fProvisionedBundles = new ArrayList<Bundle>();
  
  public ExtensionManager(final ThornhillConsole console) {
    super(console, "Extension_Subsystem");     //$NON-NLS-1$
    // In web view the constructor stops here, so no broker is created, no listener is registered
    // and no old bundles are removed.
    if(console.isWebView()) {
      return;
    }
    
    // Runs before mode selection so that bundles from an earlier run are gone before
    // loadRemotePlugins checks Platform.getBundle; otherwise a stale bundle with the same name
    // would block the new install.
    cleanUpBundlesFromPreviousRun();
    
    NotifyingIndexedProperties persistentProperties = console.getPreferences().getPersistentProperties();
    String localExtensions = persistentProperties.getTrimmedProperty("introscope.workstation.local.extensions");    //$NON-NLS-1$
    // Only the exact boolean text true selects local mode. For example, "true" gives local mode,
    // while "false", "yes" or a missing preference gives remote mode.
    fUseRemoteExtensions = (localExtensions == null || !Boolean.valueOf(localExtensions.toString()));
    if (fUseRemoteExtensions) {
      // The listener forwards session creation to connected and disconnection to disconnected.
      console.getAllManagersHandle().getNexusManager().addConnectionListener(new AConnectionListener(10) {
        public void sessionCreated(PostOffice postOffice, SessionToken sessionToken) {
          ExtensionManager.this.connected(postOffice);
        }

        public void disconnected() {
          ExtensionManager.this.disconnected();
        }
      });
      // Until a session is created, the stub answers every query with an empty array.
      extensionBroker = new StubExtensionBroker();
    }
    else {
      File file = console.getInstallation().getInstallationSubDirectory(22);
      ExtendedFile extDir = new ExtendedFile(file);
      // Local extensions load only when the directory exists; otherwise the stub broker is used
      // and the missing path is logged.
      if (extDir != null && extDir.isDirectory() && extDir.exists()) {
        extensionBroker = new ExtensionBroker(ExtensionManager.class.getClassLoader(), new ShallowJarExtensionLocator(getModuleFeedback(), getStringLocalizer(), extDir), getModuleFeedback(), getStringLocalizer());
        ((ExtensionBroker) extensionBroker).loadExtensions();
      }
      else {
        extensionBroker = new StubExtensionBroker();
        if (file == null) {
          console.getModuleFeedback().info(Messages.getString("ExtensionManager.ExtensionsDirNotFoundMessage_Log"));     //$NON-NLS-1$
        }
        else {
          console.getModuleFeedback().info(Messages.getString("ExtensionManager.ExtensionsDirNotFoundPath_Log") + file.getAbsolutePath());     //$NON-NLS-1$
        }
      }
    }
  }
  
  private void cleanUpBundlesFromPreviousRun() {
    Bundle[] bundlesInRuntime = WorkstationPlugin.getDefault().getBundleContext().getBundles();
    
    List<Bundle> bundlesToUninstall = new ArrayList<Bundle>();
    for (Bundle bundle : bundlesInRuntime) {
      String bundleLocation = bundle.getLocation();
      
      // Matches locations that contain the directory name anywhere after the first character, such
      // as a file URL pointing to a jar in that directory.
      if (bundleLocation.indexOf(WS_EXT_DIR) > 0) {
        bundlesToUninstall.add(bundle);
      }
    }
    
    if (bundlesToUninstall.size() > 0) {
      getModuleFeedback().debug(MessageFormat.format(Messages.getString("ExtensionManager.UninstallingPluginsMessage_Log"), bundlesToUninstall.size()));
      // The result is true only when an uninstall fails; failures to stop are just logged.
      boolean errors = stopAndUninstallPlugins(bundlesToUninstall);
      if (errors) {
        getModuleFeedback().error(Messages.getString("ExtensionManager.WorkstationPluginStateCorruptedMessage_Log"));
      }
    }
  }

  public void addExtensionManagerListener(IExtensionManagerListener listener) {
    listenerList.add(IExtensionManagerListener.class, listener);
  }

  public IPlugin[] getAllConsoleServicePlugins() {
    return extensionBroker.IExtensionBroker_getFilteredPluginList("Introscope-Console", ConsoleServicePluginType);       //$NON-NLS-1$ 
  }
  
  /**
   * Queries the Eclipse extension registry on every call and creates fresh plugin instances; an
   * element whose class cannot be created is logged and skipped.
   */
  public List<IConsoleServicePlugin> getEclipseConsoleExtensions() {
    List<IConsoleServicePlugin> plugins = new ArrayList<IConsoleServicePlugin>();
    IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(CONSOLE_SERVICE_EXTENSION_POINT_NAME);
    IExtension[] extensions = extensionPoint.getExtensions();
    for (int i = 0; i < extensions.length; i++) {
      IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
      for (int x = 0; x < configElements.length; x++) {
        try {
          IConsoleServicePlugin plugin = (IConsoleServicePlugin) configElements[x].createExecutableExtension(CLASS_EXTENSION_ATTRIBUTE_NAME);
          plugins.add(plugin);
        }
        catch (CoreException e) {
          getModuleFeedback().verbose(e);
        }
      }
    }
    return plugins;
  }
  
  public IPlugin[] getAllConsoleMenuPlugins() {
    return extensionBroker.IExtensionBroker_getFilteredPluginList("Introscope-Console", ConsoleMenuPluginType);        //$NON-NLS-1$
  }

  /**
   * @param pluginTypeFilter The type of plugin to match
   * @return IPlugin[] All registered plugins that match the filter
   */
  public IPlugin[] getAllPluginsOfType(String pluginTypeFilter) {
    return extensionBroker.IExtensionBroker_getFilteredPluginList("Introscope-Console", pluginTypeFilter);     //$NON-NLS-1$
  }  

  /**
   * In local mode only the local extensions' class loaders are registered; no download happens and
   * listeners are not notified.
   */
  public void connected(PostOffice mainPO) {
    if (!fUseRemoteExtensions) {
      registerExtensionClassloaders(mainPO.getPostOfficeHub(), extensionBroker.IExtensionBroker_getFilteredExtensionList("Introscope-Console"));     //$NON-NLS-1$
      return;
    }
    
    try {
      ICentralizedExtensionManager remoteExtensionManager = MessageServiceFactory.getServiceSafe(mainPO, ICentralizedExtensionManager.class);
      com.dorratra.util.extension.IExtension[] workstationExtensions = remoteExtensionManager.getWorkstationExtensions();

      // The broker is replaced first, then class loaders are registered and plugins installed;
      // listeners are told last, so they see the new broker and the installed bundles.
      extensionBroker = new SessionExtensionBroker(getModuleFeedback(), workstationExtensions);
      registerExtensionClassloaders(mainPO.getPostOfficeHub(), workstationExtensions);
      
      loadRemotePlugins(remoteExtensionManager, remoteExtensionManager.getWorkstationPluginsList());
      fireExtensionsChanged();
    }
    catch (ConnectionException ex) {
      getModuleFeedback().error(ex.toString());
    }
  }

  /**
   * Shares the instance monitor with the uninstall methods, so installing and uninstalling do not
   * interleave. It syncs the jar directory with the server's list, deletes local jars the server
   * no longer lists, then starts the newly installed bundles and records them.
   */
  private synchronized void loadRemotePlugins(ICentralizedExtensionManager remoteExtensionManager, PluginData[] workstationPluginsList) {
    String[] localFileList = null;
    List<String> remoteFileList = new ArrayList<String>();
    File extDir = new File(getConsole().getInstallation().getInstallationSubDirectoryPath(12), WS_EXT_DIR);
    if (extDir.exists()) {
      FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File file, String name) {
          return name.endsWith(".jar");   //$NON-NLS-1$
        }
      };
      localFileList = extDir.list(filter);
      // When the server lists no plugins, every local jar is deleted and nothing is installed.
      if(workstationPluginsList.length == 0) {
        for (int i = 0; i < localFileList.length; i++) {
          File file = new File(extDir, localFileList[i]);
          file.delete();
        }
        return; // no plugins to provision
      }
    }
    else {
      if(workstationPluginsList.length == 0) {
        return; // no plugins to provision
      }
      // The directory is created only when there is something to provision.
      extDir.mkdirs();
    }
    
    List<Bundle> bundles = new ArrayList<Bundle>();
    for (PluginData plugIn : workstationPluginsList) {
      String fileName = plugIn.getName();
      remoteFileList.add(fileName);
      File file = new File(extDir, fileName);
      // Comparing canonical paths rejects names such as "../x.jar" that resolve outside the plugin
      // directory; such entries are logged and skipped.
      if (!isInDirectory(extDir, file)) {
        getModuleFeedback().error(MessageFormat.format(Messages.getString("ExtensionManager.PluginNotInstalledMessage_Log"), fileName));
        continue;
      }
      // A jar is fetched again when it is missing or its size or timestamp differs. For example, a
      // 1000-byte local file against a server size of 1200 triggers a download.
      if (!file.exists() || file.length() != plugIn.getSize() || file.lastModified() != plugIn.getLastModifiedDate()) {
        try {
          byte[] pluginBytes = remoteExtensionManager.getPlugin(fileName);
          // An empty reply leaves any existing file as it is.
          if(pluginBytes.length > 0) {
            FileOutputStream oStream = new FileOutputStream(file);
            ByteArrayInputStream iStream = new ByteArrayInputStream(pluginBytes);
            StreamCopier.copy(iStream, oStream);
            iStream.close();
            oStream.close();
            // Stamping the server's timestamp lets the next connect skip the download when the
            // plugin is unchanged.
            file.setLastModified(plugIn.getLastModifiedDate());
          }
        }
        catch (Exception e) {
          getModuleFeedback().error(MessageFormat.format(Messages.getString("ExtensionManager.PluginNotFoundMessage_Log"), fileName));
          getModuleFeedback().verbose(e);
        }
      }

      if (file.exists()) {
        try {
          // The jar is closed in finally before installing, so its file handle is released even if
          // reading the manifest fails.
          JarFile jarFile = new JarFile(file);
          String bundleName;
          try {
            bundleName = getBundleName(jarFile);
          }
          finally {
            jarFile.close();
          }
          
          // A jar is installed when it has no symbolic name or no bundle with that name is loaded;
          // a bundle already present under the same name is left running and a warning is logged.
          boolean shouldInstall = bundleName == null || Platform.getBundle(bundleName) == null;
          if (shouldInstall) {
            Bundle bundle = WorkstationPlugin.getDefault().getBundleContext().installBundle(file.toURI().toURL().toString());
            getModuleFeedback().debug(MessageFormat.format(Messages.getString("ExtensionManager.PluginInstalledMsg_Log"), bundleName));
            bundles.add(bundle);
          }
          else {
            getModuleFeedback().warn(MessageFormat.format(Messages.getString("ExtensionManager.PluginRunningMessage_Log"), bundleName));
          }
        }
        catch (Exception e) {
          getModuleFeedback().error(MessageFormat.format(Messages.getString("ExtensionManager.PluginNotInstalledMessage_Log"), fileName));
          getModuleFeedback().verbose(e);
        }
      }
    }
    
    // localFileList is set only if the directory existed at the start. Local jars the server did
    // not list are deleted, while listed ones are kept even if their download failed.
    if (localFileList != null) {
      if (remoteFileList.size() > 0) {     
        for (int i = 0; i < localFileList.length; i++) {
          String fileName = localFileList[i];
          if (!remoteFileList.contains(fileName)) {
            File file = new File(extDir, fileName);
            file.delete();
          }
        }
      }
      else {   
        for (int i = 0; i < localFileList.length; i++) {
          File file = new File(extDir, localFileList[i]);
          file.delete();
        }
      }
    }
    
    if(bundles.size() == 0) {
      return;
    }

    // Starting begins only after every jar in this pass has been installed. Fragment bundles are
    // skipped because OSGi fragments cannot be started.
    for (Bundle bundle : bundles) {
      if (isFragmentBundle(bundle)) {
        continue;
      }

      try {
        bundle.start();
      }
      catch (BundleException e) {
        getModuleFeedback().error(MessageFormat.format(Messages.getString("ExtensionManager.PluginNotStartedMessage_Log"), bundle.getSymbolicName()));
        getModuleFeedback().verbose(e);
      }
    }
    
    // Bundles that failed to start are recorded too, so a later disconnect still uninstalls them.
    fProvisionedBundles.addAll(bundles);
  }

  private boolean isInDirectory(File dir, File file) {
    try {
      // Appending the separator stops a sibling directory such as ws-plugins2 from matching the
      // prefix of ws-plugins.
      String dirPath = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
    }
    catch (IOException e) {
      // A path that cannot be resolved counts as outside the directory.
      return false;
    }
  }

  private boolean isFragmentBundle(Bundle bundle) {
    // Concatenating with "" turns a missing header into the text "null"; any real Fragment-Host
    // value marks the bundle as a fragment.
    String fragment = "" + bundle.getHeaders().get("Fragment-Host");
    return !"null".equals(fragment);
  }

  private String getBundleName(JarFile jarFile) throws IOException {
    Attributes attributes = jarFile.getManifest().getMainAttributes();
    String name = attributes.getValue("Bundle-SymbolicName");     //$NON-NLS-1$
    if(name != null) {
      // The symbolic name may carry directives after a semicolon. For example,
      // "com.x.plugin;singleton:=true" becomes "com.x.plugin".
      int index = name.indexOf(';');
      if(index > 0) { 
        name = name.substring(0, index);
      }
    }
    
    return StringUtils.trim(name);
  }

  public void disconnected() {
    // The stub is installed before uninstalling, so queries return empty arrays from then on;
    // listeners are told last.
    extensionBroker = new StubExtensionBroker();
    stopAndUninstallProvisionedPlugins();
    fireExtensionsChanged();
  }

  /**
   * Stops and uninstalls the given bundles, then refreshes packages.
   *
   * @return true if any bundle could not be uninstalled
   */
  private synchronized boolean stopAndUninstallPlugins(List<Bundle> bundles) {
    // Works in two passes: it stops every non-fragment bundle first, then uninstalls all of them,
    // fragments included, and finally asks PackageAdmin to refresh packages.
    boolean errors = false;
    for (Bundle bundle : bundles) {
      if (isFragmentBundle(bundle)) {
        continue;
      }

      if (getModuleFeedback().isDebugEnabled()) {
        getModuleFeedback().debug(MessageFormat.format(Messages.getString("ExtensionManager.PluginStoppedMessage_Log"), bundle.getSymbolicName()));
      }
      try {
        bundle.stop();
      }
      catch (BundleException e) {
        getModuleFeedback().error(MessageFormat.format(Messages.getString("ExtensionManager.PluginNotStoppedMessage_Log"), bundle.getSymbolicName()));
        getModuleFeedback().verbose(e);
      }
    }
    
    for (Bundle bundle : bundles) {
      try {
        bundle.uninstall();
        getModuleFeedback().debug(MessageFormat.format(Messages.getString("ExtensionManager.PluginUninstalledMsg_Log"), bundle.getSymbolicName()));
      }
      catch (BundleException e) {
        errors = true;
        getModuleFeedback().error(MessageFormat.format(Messages.getString("ExtensionManager.PluginNotUninstalledMessage_Log"), bundle.getSymbolicName()));
        getModuleFeedback().verbose(e);
      }
    }

    BundleContext context = WorkstationPlugin.getDefault().getBundleContext();
    ServiceReference serviceReference = context.getServiceReference(PackageAdmin.class.getName());
    PackageAdmin packageAdmin = (PackageAdmin) context.getService(serviceReference);
    packageAdmin.refreshPackages(new Bundle[0]);
    
    return errors;
  }
  
  /**
   * The list is cleared even when an uninstall failed, so those bundles are not tried again.
   */
  private synchronized void stopAndUninstallProvisionedPlugins() {
    stopAndUninstallPlugins(fProvisionedBundles);
    fProvisionedBundles.clear();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager#teardown()
   */
  @Override
  public void teardown() {
    super.teardown();
    // Provisioned bundles are removed after the superclass teardown.
    stopAndUninstallProvisionedPlugins();
  }

  private void registerExtensionClassloaders(PostOfficeHub postOfficeHub, com.dorratra.util.extension.IExtension[] extensions) {
    for (int i = 0; i < extensions.length; i++) {
      String key = extensions[i].IExtension_getClassloaderKey();
      // Extensions with a null or empty class loader key are not registered.
      if (key != null && key.length() > 0) {
        postOfficeHub.registerClassLoader(extensions[i].IExtension_getClassLoader(), key);
      }
    }
  }

  private void fireExtensionsChanged() {
    // Iterates over the array returned by getListeners rather than the live listener list.
    IExtensionManagerListener[] listeners = listenerList.getListeners(IExtensionManagerListener.class);
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].extensionsChanged(this);
    }
  }
  
  /**
   * Answers every query with a new empty array; used whenever no extensions are available.
   */
  private class StubExtensionBroker implements IExtensionBroker {
    public com.dorratra.util.extension.IExtension[] IExtensionBroker_getFilteredExtensionList(String extensionTypeFilter) {
      return new com.dorratra.util.extension.IExtension[0];
    }

    public IPlugin[] IExtensionBroker_getFilteredPluginList(String extensionTypeFilter, String pluginTypeFilter) {
      return new IPlugin[0];
    }
  }
}
