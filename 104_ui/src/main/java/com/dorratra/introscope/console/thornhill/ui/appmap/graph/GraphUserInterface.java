/*
 * Keeps a registry of custom vertex factories contributed through an Eclipse extension point and
 * hands out vertices by type name. loadFactoryExtensions creates each factory from the extension
 * registry. addCustomVertexFactory then probes every type the factory declares and records it
 * under its upper-cased name, but only when the factory returns a vertex and no earlier factory
 * claimed that name. An ExtensionTracker sends extensions added or removed at runtime through the
 * same add and remove paths. With the connection-manager constructor, loading happens on each
 * session creation and teardown empties everything on disconnect.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.appmap.internal.AppMapActivator;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.ICloseable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IFilter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class GraphUserInterface implements ICloseable {

    private static final String CUSTOM_VERTEX_FACTORY_EXTENSION_POINT = "customVertexFactory"; //$NON-NLS-1$

    private static final String CLASS_EXTENSION_ATTRIBUTE_NAME = "class"; //$NON-NLS-1$

    private ServiceRegistration fRegisterService;

    private ThornhillUserInterface fThornhillUI;

    private IGenericServices fGenericServices;

    private ExtensionTracker fExtensionTracker;

    /**
     * Maps each loaded factory to the upper-cased type names it won. The set is empty when every
     * declared type was taken or unusable, and removal uses it to drop exactly that factory's
     * entries.
     */
    private Map<ACustomVertexFactory, Set<String>> fFactoryToTypeMap;

    /**
     * Maps an upper-cased type name to the helper that rebuilds its vertex. Keys are never null,
     * so a lookup with a null key finds nothing.
     */
    private Map<String, FactoryHelper> fTypeToHelperMap;

    private IModuleFeedbackChannel fModuleFeedback;

    public GraphUserInterface(ThornhillUserInterface ui) throws Exception {

        BundleContext bc = AppMapActivator.getDefault().getBundleContext();
        // Registers this instance as an OSGi service under the class name with no properties, so
        // other bundles can look it up; close undoes this.
        fRegisterService = bc.registerService(GraphUserInterface.class.getName(), this, new Hashtable<String, Object>());

        fThornhillUI = ui;
        fGenericServices = ui.getGenericServices();
        fModuleFeedback = fGenericServices.IGenericServices_getModuleFeedback();

        fFactoryToTypeMap = new HashMap<ACustomVertexFactory, Set<String>>();

        fTypeToHelperMap = new HashMap<String, FactoryHelper>();

        // reload the factories for each new session and drop them on disconnect
        ServiceReference sr = bc.getServiceReference(IConnectionManager.class.getName());
        IConnectionManager connectionManager = (IConnectionManager)bc.getService(sr);

        // This constructor loads no factories itself: they arrive on sessionCreated and are
        // dropped on disconnecting, so a session after a disconnect rebuilds them with a fresh
        // tracker.
        connectionManager.addConnectionListener(new AConnectionListener() {

            @Override
            public void disconnecting() {
                teardown();
            }

            @Override
            public void sessionCreated(PostOffice po, SessionToken st) {
                loadFactoryExtensions();
            }
        });
    }

    /**
     * Loads the factories at once. fGenericServices and fRegisterService stay null here, so each
     * factory is initialized with null and close has nothing to unregister.
     */
    public GraphUserInterface(IModuleFeedbackChannel moduleFeedback) {

        fModuleFeedback = moduleFeedback;
        fFactoryToTypeMap = new HashMap<ACustomVertexFactory, Set<String>>();

        fTypeToHelperMap = new HashMap<String, FactoryHelper>();
        loadFactoryExtensions();

    }

    /**
     * Only withdraws the OSGi service; the tracker and maps are left alone, which is the job of
     * teardown.
     */
    public void close() {
        // unregister the service
        if (fRegisterService != null) {
            fRegisterService.unregister();
        }

    }

    /**
     * Returns a custom vertex of the given <code>type</code> if available. The type is matched case-insensitively.
     * If there is more than one implementation of this type, the first one added will be returned
     * 
     * @param type
     * @return
     */
    public ACustomVertex getCustomVertex(String type) {

        ACustomVertex vertex = null;
        String ucType = null;
        if (type != null) {
            ucType = type.toUpperCase();
        }

        // A null type leaves ucType null, and since no null key is ever stored the lookup fails
        // and the method returns null.
        FactoryHelper fh = fTypeToHelperMap.get(ucType);

        // The factory is asked again on every call, with the type in its declared case. For
        // example, a factory that declared WebService as FRONTEND is found by webservice or
        // WEBSERVICE, and getFrontendVertex receives WebService.
        if (fh != null) {

            VertexTypeCategory category = fh.getCategory();

            if (category == VertexTypeCategory.FRONTEND) {
                vertex = fh.getFactory().getFrontendVertex(fh.getType());
            } else if (category == VertexTypeCategory.BACKEND) {
                vertex = fh.getFactory().getBackendVertex(fh.getType());
            } else if (category == VertexTypeCategory.BACKEND_FAMILY) {
                vertex = fh.getFactory().getBackendFamilyVertex(fh.getType());
            } else if (category == VertexTypeCategory.BACKEND_CLIENT) {
                vertex = fh.getFactory().getBackendClientVertex(fh.getType());
            }
        }

        return vertex;
    }

    /**
     * Adds a <code>ACustomVertexFactory</code> to the mapping
     * 
     * @param factory
     */
    private ICloseable addCustomVertexFactory(final ACustomVertexFactory factory) {

        // Collects only the names this factory is actually registered under, so removing it later
        // cannot drop a type owned by another factory.
        Set<String> uctypeSet = new HashSet<String>();

        Map<String, VertexTypeCategory> typeMap = factory.getVertexTypes();
        Set<String> types = typeMap.keySet();

        for (String type : types) {

            fModuleFeedback.debug(Messages.getString("GraphUserInterface.DebugVertexType", type)); //$NON-NLS-1$

            // First registration wins. A name already present in any case form is skipped and left
            // out of this factory's set; of two names in one factory differing only by case, such
            // as Db and DB, the first iterated is kept.
            if (fTypeToHelperMap.containsKey(type.toUpperCase()) == false) {
                boolean isComplete = false;

                VertexTypeCategory category = typeMap.get(type);
                fModuleFeedback.debug(Messages.getString("GraphUserInterface.DebugVertexCategory", category)); //$NON-NLS-1$

                // The factory is probed by building one vertex of the declared category. The
                // vertex is discarded and only decides whether the type counts; a null or
                // unmatched category leaves isComplete false.
                if ((category != null) && (category == VertexTypeCategory.FRONTEND)) {
                    ACustomVertex vertex = factory.getFrontendVertex(type);
                    if (vertex != null) {
                        isComplete = true;
                    }
                } else if ((category != null) && (category == VertexTypeCategory.BACKEND)) {
                    ACustomVertex vertex = factory.getBackendVertex(type);
                    if (vertex != null) {
                        isComplete = true;
                    }
                } else if ((category != null) && (category == VertexTypeCategory.BACKEND_FAMILY)) {
                    ACustomVertex vertex = factory.getBackendFamilyVertex(type);
                    if (vertex != null) {
                        isComplete = true;
                    }
                } else if ((category != null) && (category == VertexTypeCategory.BACKEND_CLIENT)) {
                    ACustomVertex vertex = factory.getBackendClientVertex(type);
                    if (vertex != null) {
                        isComplete = true;
                    }
                }

                if (isComplete) {
                    fTypeToHelperMap.put(type.toUpperCase(), new FactoryHelper(type, category, factory));
                    uctypeSet.add(type.toUpperCase());
                }
            }

        }

        // Stored even when empty, so removeCustomVertexFactory finds a set for every added
        // factory.
        fFactoryToTypeMap.put(factory, uctypeSet);

        // The returned closeable removes this factory. The callers in this class ignore it and
        // remove factories through the extension tracker instead.
        ICloseable returnCloseableRemove = new ICloseable() {

            public void close() {
                removeCustomVertexFactory(factory);
            }
        };

        return returnCloseableRemove;
    }

    /**
     * Removes the given <code>ACustomVertexFactory</code> and the vertex types it registered
     * 
     * @param factory
     */
    private void removeCustomVertexFactory(ACustomVertexFactory factory) {

        // The factory must still be in the map: for an unknown factory remove returns null, and
        // the loop below does not guard against that.
        Set<String> uctypeSet = fFactoryToTypeMap.remove(factory);

        for (String type : uctypeSet) {
            fTypeToHelperMap.remove(type);
        }

        uctypeSet.clear();
    }

    public void teardown() {

        // give back resources
        if (fExtensionTracker != null) {
            // Closing the tracker first ends its tracking of extension changes before the maps are
            // cleared. Setting the field to null lets loadFactoryExtensions create a new tracker.
            fExtensionTracker.close();
            fExtensionTracker = null;
        }
        Set<ACustomVertexFactory> factorySet = fFactoryToTypeMap.keySet();
        for (ACustomVertexFactory factory : factorySet) {
            Set<String> uctypeSet = fFactoryToTypeMap.get(factory);
            uctypeSet.clear();
        }

        fFactoryToTypeMap.clear();

        fTypeToHelperMap.clear();

    }

    private void loadFactoryExtensions() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();

        // Looks up the extension point by its fully qualified id; the filter below makes the
        // tracker follow the same point.
        IExtensionPoint extPoint = registry.getExtensionPoint("com.dorratra.introscope.appmap.workstation.customVertexFactory"); //$NON-NLS-1$

        // Track all additions and removals of this particular extension point
        fExtensionTracker = new ExtensionTracker(Platform.getExtensionRegistry());

        // Make the filter
        IFilter extensionFilter = ExtensionTracker.createExtensionPointFilter(extPoint);

        // create the change handler
        IExtensionChangeHandler handler = new CustomVertexFactoryChangeHandler();

        // Register everything
        fExtensionTracker.registerHandler(handler, extensionFilter);

        // Load the initial extensions
        IExtension[] extensions = extPoint.getExtensions();
        // The tracker must already exist here, because getCustomVertexFactoryPlugins registers
        // each new factory with it.
        List<ACustomVertexFactory> list = getCustomVertexFactoryPlugins(extensions);
        for (ACustomVertexFactory current : list) {
            addCustomVertexFactory(current);
        }
    }

    /**
     * Instantiates one factory per configuration element from its class attribute, in registry
     * order. Only CoreException is caught: a failing element is logged at debug level and skipped,
     * and the rest still load.
     */
    private List<ACustomVertexFactory> getCustomVertexFactoryPlugins(IExtension[] extensions) {
        List<ACustomVertexFactory> list = new ArrayList<ACustomVertexFactory>();
        for (IExtension currentExt : extensions) {
            IConfigurationElement[] configElements = currentExt.getConfigurationElements();

            for (IConfigurationElement e : configElements) {
                try {
                    ACustomVertexFactory customVertexFactory = (ACustomVertexFactory)e
                            .createExecutableExtension(CLASS_EXTENSION_ATTRIBUTE_NAME);

                    // REF_WEAK below lets the tracker refer to the factory without keeping it
                    // alive; fFactoryToTypeMap holds the strong reference, and removeExtension
                    // later receives these same objects.
                    customVertexFactory.initialize(fGenericServices);

                    // Register the object with our extension tracker, used for adding and removing
                    fExtensionTracker.registerObject(currentExt, customVertexFactory, IExtensionTracker.REF_WEAK);

                    list.add(customVertexFactory);
                } catch (CoreException ex) {
                    fModuleFeedback.debug(Messages.getString("GraphUserInterface.DebugCustomVertexFactoryException"), ex); //$NON-NLS-1$
                }
            }
        }
        return list;
    }

    /**
     * Handles all updates to the extension point.
     * 
     */
    private class CustomVertexFactoryChangeHandler implements IExtensionChangeHandler {

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#addExtension(org.eclipse.core.runtime
         * . dynamichelpers.IExtensionTracker, org.eclipse.core.runtime.IExtension)
         */
        public void addExtension(IExtensionTracker tracker, IExtension extension) {
            // An extension installed at runtime goes through the same creation and probing as the
            // initial load.
            List<ACustomVertexFactory> list = getCustomVertexFactoryPlugins(new IExtension[] { extension });
            for (ACustomVertexFactory current : list) {
                addCustomVertexFactory(current);
            }
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#removeExtension(org.eclipse.core.runtime
         * . IExtension, java.lang.Object[])
         */
        public void removeExtension(IExtension extension, Object[] objects) {
            // objects holds the factories registered for this extension in
            // getCustomVertexFactoryPlugins. Each leaves the maps before it is unregistered from
            // the tracker.
            for (Object o : objects) {
                ACustomVertexFactory customVertexFactory = (ACustomVertexFactory)o;
                removeCustomVertexFactory(customVertexFactory);

                // Unregisters the CustomVertexFactory with the extension tracker
                fExtensionTracker.unregisterObject(extension, customVertexFactory);
            }
        }
    }

    /**
     * Keeps the type name in its declared case together with its category and factory, so
     * getCustomVertex can call the factory with the name it declared.
     */
    private class FactoryHelper {

        private String fType;

        private VertexTypeCategory fCategory;

        private ACustomVertexFactory fFactory;

        public FactoryHelper(String type, VertexTypeCategory category, ACustomVertexFactory factory) {
            fType = type;
            fCategory = category;
            fFactory = factory;
        }

        public String getType() {
            return fType;
        }

        public VertexTypeCategory getCategory() {
            return fCategory;
        }

        public ACustomVertexFactory getFactory() {
            return fFactory;
        }

    }

}
