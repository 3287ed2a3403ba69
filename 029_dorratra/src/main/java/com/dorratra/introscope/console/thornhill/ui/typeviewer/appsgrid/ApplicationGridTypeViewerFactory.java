/*
 * Decides whether the application grid type viewer can be created, based on a server property that
 * is read each time a session is created. The constructor looks up the connection manager through
 * the OSGi bundle context and registers a listener that refreshes the shared flag on every new
 * session. getTypeViewer then builds a viewer only while the flag is true. The flag stays true
 * when no connection manager is found, and until a session's property turns it off.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;

import java.text.MessageFormat;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * This class instantiates the application grid type viewer. 
 */
public class ApplicationGridTypeViewerFactory extends ATypeViewerFactory {

  /**
   * Written from the connection listener callback and read by getTypeViewer; volatile makes the
   * listener's latest write visible to readers on other threads.
   */
  private volatile boolean fBaselinesEnabled = true;

  public ApplicationGridTypeViewerFactory() {
    // look up the connection manager service
    final BundleContext bundleContext = WorkstationPlugin.getDefault().getBundleContext();
    final ServiceReference refConMgr = bundleContext.getServiceReference(IConnectionManager.class.getName());
    final IConnectionManager connectionManager = refConMgr != null ? (IConnectionManager) bundleContext.getService(refConMgr) : null;
    
    // Without a connection manager no listener is registered, so the flag keeps its initial true
    // and getTypeViewer always builds a viewer.
    if (connectionManager == null) {
        // connection manager was not retrieved, log the errors and return
        WorkstationPlugin.getDefault().getModuleFeedback().verbose(MessageFormat.format(Messages.getString("ApplicationGridTypeViewerFactory.ConnectionManagerAccessError_Log"), new Object[]{"introscope.workstation.application.overview.enabled"})); //$NON-NLS-1$
        return;
    } else {
        // connection manager was retrieved; read the setting from the property service
        // whenever a session is created
        connectionManager.addConnectionListener (new AConnectionListener (){

            public void sessionCreated(PostOffice postOffice, SessionToken token) {
                final IPropertyService propertyService = MessageServiceFactory2.getServiceSafe (postOffice, IPropertyService.class);
                try {
                    // The default passed is "true", so a missing property enables the viewer;
                    // parseBoolean yields false for any value other than "true" in any letter
                    // case, e.g. "yes" disables it.
                    fBaselinesEnabled = Boolean.parseBoolean(propertyService.getProperty("introscope.workstation.application.overview.enabled", Boolean.toString(true)));
                } catch (ConnectionException e) {
                    // ignore but log as not critical
                    WorkstationPlugin.getDefault().getModuleFeedback().debug(e);
                    // just assume baselines enabled
                    fBaselinesEnabled = true;
                }
            }
            
        });
    }
  }

  /**
   * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory#getTypeViewer
   */
  public ITypeViewer getTypeViewer(IGenericServices uiServices, Map configuration) {
    // Callers receive null while the property has turned the viewer off.
    return fBaselinesEnabled ? new ApplicationGridTypeViewer(getUserInterfaceServices(), uiServices) : null;
  }

  /**
   * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory#isFactoryForTypeViewer
   */
  public boolean isFactoryForTypeViewer(String typeViewerClassName) {
    // Matching by suffix accepts both the fully qualified name and a shorter tail, e.g.
    // "ApplicationGridTypeViewer" and "appsgrid.ApplicationGridTypeViewer" both match.
    return ApplicationGridTypeViewer.class.getName().endsWith(typeViewerClassName);
  }

}
