/*
 * Keeps a collection of type viewer factories, filled from two Eclipse extension points and kept
 * current by an ExtensionTracker as plugins come and go. The public constructor builds the
 * tracker, then loads "typeViewerFactory" extensions, whose named classes are instantiated
 * directly, and "typeViewer" extensions, where each configuration element is wrapped in an
 * ExtensionTypeViewerFactory. Both paths register each created object with the tracker, so the
 * change handlers get it back when its extension is removed. Plain ITypeViewerFactory instances
 * are adapted through FactoryWrapper on add and remove. Lookups scan the collection in iteration
 * order and return the first match, and teardown closes the tracker and empties the collection.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactoryManager;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IFilter;

/**
 * <p>
 * A facade that hides underlying implementations of a collection of
 * <code>ITypeViewerFactory</code> instances.
 * </p>
 */
public class TypeViewerUI implements ITypeViewerFactoryManager {
    /**
     * Each name is appended to the workstation namespace prefix to form a full extension point id,
     * for example "com.dorratra.introscope.workstation.typeViewerFactory".
     */
    static final String TYPEVIEWERFACTORY_EXTENSION_POINT = "typeViewerFactory";
    static final String TYPEVIEWER_EXTENSION_POINT = "typeViewer";
    /**
     * Attribute that names the class to instantiate for a configuration element; it is also read
     * into log messages when loading succeeds or fails.
     */
    static final String CLASS_EXTENSION_ATTRIBUTE_NAME = "class";
    /**
     * Every registered factory, already adapted to ATypeViewerFactory. It is a LinkedList for
     * normal instances and an unmodifiable empty collection for the instance from
     * createNullTypeViewerUI.
     */
    private final Collection<ATypeViewerFactory> fTypeViewerFactories;
    private final IUserInterfaceServices fUserInterfaceServices;
    /**
     * Not final because teardown nulls it after closing. It stays null for the null instance,
     * which never loads extensions.
     */
    private ExtensionTracker fExtensionTracker;
    /**
     * Feedback channel used for registration debug logs and load errors while reading extensions.
     */
    private final IModuleFeedbackChannel fSimpleFeedbackModule;

    /**
     * Construct an instance of a TypeViewerUI.
     */
    public TypeViewerUI(IUserInterfaceServices uiServices) {
        // Delegating first sets the fields, including the feedback channel the load methods log
        // through, before any extension is read.
        this(uiServices, new LinkedList());
        // The tracker must exist before either load method runs, because both register a handler
        // and every created object with it.
        fExtensionTracker = new ExtensionTracker(Platform.getExtensionRegistry());
        // Factory extensions load first, so their factories sit ahead of typeViewer-derived ones
        // in the list and win first-match lookups.
        loadAndTrackTypeViewerFactoryExtensions();
        loadAndTrackTypeViewerExtensions();
    }

    private TypeViewerUI(IUserInterfaceServices uiServices, Collection<ATypeViewerFactory> typeViewerFactoryList) {
        fTypeViewerFactories = typeViewerFactoryList;
        fUserInterfaceServices = uiServices;
        fSimpleFeedbackModule = new SimpleModuleFeedbackChannel(
            uiServices.getGenericServices().IGenericServices_getModuleFeedback(),
            Messages.getString("TypeViewerUI.TypeViewerTxt")
        );
    }

    /**
     * The result has no tracker and no factories. Lookups return null, getTypeViewers returns an
     * empty array, and teardown leaves the collection untouched.
     */
    public static TypeViewerUI createNullTypeViewerUI(IUserInterfaceServices uiServices) {
        return new TypeViewerUI(uiServices, Collections.unmodifiableCollection(Collections.EMPTY_LIST));
    }

    /**
     * Uses Eclipse plugin extension facility to read in any extensions to the
     * com.dorratra.introscope.workstation.typeViewerFactory extension point and
     * register & instantiate each extension.
     */
    private void loadAndTrackTypeViewerFactoryExtensions() {
        IExtensionPoint tvFactoryExtensionPoint =
            Platform.getExtensionRegistry().getExtensionPoint("com.dorratra.introscope.workstation." + TYPEVIEWERFACTORY_EXTENSION_POINT);
        // The filter limits the handler to changes on this one extension point.
        IFilter filter = ExtensionTracker.createExtensionPointFilter(tvFactoryExtensionPoint);
        TypeViewerFactoryExtensionChangeHandler changeHandler = new TypeViewerFactoryExtensionChangeHandler();
        // The handler is registered before current extensions are read, so extensions contributed
        // later reach addExtension and removals reach removeExtension.
        fExtensionTracker.registerHandler(changeHandler, filter);
        IExtension[] extensions = tvFactoryExtensionPoint.getExtensions();
        // Elements that fail to instantiate are logged and skipped inside, so only factories that
        // were created and registered come back.
        List<ATypeViewerFactory> newExtensions = getEclipseTypeViewerFactoryPlugins(extensions);
        for (ATypeViewerFactory factory : newExtensions) {
            this.addTypeViewerFactory(factory);
        }
    }

    /**
     * Same flow as the factory loader but for the typeViewer point: each configuration element
     * becomes an ExtensionTypeViewerFactory instead of an instantiated class.
     */
    private void loadAndTrackTypeViewerExtensions() {
        IExtensionPoint tvExtensionPoint =
            Platform.getExtensionRegistry().getExtensionPoint("com.dorratra.introscope.workstation." + TYPEVIEWER_EXTENSION_POINT);
        IFilter filter = ExtensionTracker.createExtensionPointFilter(tvExtensionPoint);
        TypeViewerExtensionChangeHandler changeHandler = new TypeViewerExtensionChangeHandler();
        fExtensionTracker.registerHandler(changeHandler, filter);
        IExtension[] extensions = tvExtensionPoint.getExtensions();
        List<ATypeViewerFactory> newExtensions = getEclipseTypeViewerPlugins(extensions);
        for (ATypeViewerFactory factory : newExtensions) {
            this.addTypeViewerFactory(factory);
        }
    }

    /**
     * A second call leaves the tracker alone because it is nulled after closing.
     */
    public void teardown() {
        if (fExtensionTracker != null) {
            fExtensionTracker.close();
            fExtensionTracker = null;
        }
        // The size check keeps clear() off the null instance's unmodifiable empty collection,
        // whose clear throws UnsupportedOperationException.
        if (fTypeViewerFactories.size() > 0) {
            fTypeViewerFactories.clear(); // clear out references to any previous viewers
        }
    }

    /**
     * Construct a list of ATypeViewerFactory objects, using the provided array
     * of IExtension objects. If any instantiation errors are encountered (such
     * as mis-configured plugin.xml entries for a known extension) this method
     * logs those errors and skips to the next configuration element or
     * extension.
     *
     * @return a list of any newly-added ATypeViewerFactory instances
     */
    private List<ATypeViewerFactory> getEclipseTypeViewerFactoryPlugins(IExtension[] extensions) {
        // Collects only successes. An extension whose elements all fail contributes nothing, and
        // an empty array gives an empty list.
        List<ATypeViewerFactory> newFactories = new ArrayList<ATypeViewerFactory>();
        for (IExtension extension : extensions) {
            IConfigurationElement[] configElements = extension.getConfigurationElements();
            for (IConfigurationElement configElement : configElements) {
                try {
                    ATypeViewerFactory typeViewerFactory =
                        (ATypeViewerFactory) configElement.createExecutableExtension(CLASS_EXTENSION_ATTRIBUTE_NAME);
                    // Ties the object to its extension so the tracker hands it back in
                    // removeExtension when that extension goes away.
                    fExtensionTracker.registerObject(extension, typeViewerFactory, 2);
                    // Services are injected before the factory is returned and added, so a factory
                    // is never stored without them.
                    typeViewerFactory.setUserInterfaceServices(fUserInterfaceServices);
                    // Checking first avoids formatting the message when debug output is off.
                    if (getModuleFeedback().isDebugEnabled()) {
                        getModuleFeedback().debug(
                            MessageFormat.format(
                                Messages.getString("TypeViewerUI.TypeViewerFactoryRegistrationMessage_Log"),
                                configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME),
                                extension.getNamespaceIdentifier()
                            )
                        );
                    }
                    newFactories.add(typeViewerFactory);
                } catch (CoreException e) {
                    // The message carries the configured class name and the exception text, so a
                    // misconfigured plugin entry can be found from the log.
                    String errorMessage = MessageFormat.format(
                        Messages.getString("TypeViewerUI.TypeViewerFactoryLoadError_Log"),
                        configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME),
                        e.toString()
                    );
                    // The full exception goes to verbose level and the formatted summary to error
                    // level.
                    getModuleFeedback().verbose(e);
                    getModuleFeedback().error(errorMessage);
                }
            }
        }
        return newFactories;
    }

    private IModuleFeedbackChannel getModuleFeedback() {
        return fSimpleFeedbackModule;
    }

    /**
     * Unlike the factory loader, nothing is instantiated from the class attribute here. The
     * configuration element itself is handed to ExtensionTypeViewerFactory.
     */
    private List<ATypeViewerFactory> getEclipseTypeViewerPlugins(IExtension[] extensions) {
        List<ATypeViewerFactory> newFactories = new ArrayList<ATypeViewerFactory>();
        for (IExtension extension : extensions) {
            IConfigurationElement[] configElements = extension.getConfigurationElements();
            for (IConfigurationElement configElement : configElements) {
                try {
                    // If this constructor throws CoreException, the element is neither added nor
                    // registered with the tracker.
                    ATypeViewerFactory tvFactory = new ExtensionTypeViewerFactory(fUserInterfaceServices, configElement);
                    newFactories.add(tvFactory);
                    fExtensionTracker.registerObject(extension, tvFactory, 2);
                    if (getModuleFeedback().isDebugEnabled()) {
                        getModuleFeedback().debug(
                            MessageFormat.format(
                                Messages.getString("TypeViewerUI.TypeViewerRegistrationMessage_Log"),
                                configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME),
                                extension.getNamespaceIdentifier()
                            )
                        );
                    }
                } catch (CoreException e) {
                    // Same reporting as the factory loader: the exception at verbose level, and
                    // the class name plus exception text at error level.
                    getModuleFeedback().verbose(e);
                    getModuleFeedback().error(
                        MessageFormat.format(
                            Messages.getString("TypeViewerUI.TypeViewerLoadError_Log"),
                            configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME), e.toString()
                        )
                    );
                }
            }
        }
        return newFactories;
    }

    /**
     * Synchronized with removal and the lookups, so tracker callbacks and UI queries don't
     * interleave on the collection. Nothing checks for duplicates.
     */
    public synchronized void addTypeViewerFactory(ITypeViewerFactory typeViewerFactory) {
        fTypeViewerFactories.add(getExtendedTypeViewerFactory(typeViewerFactory));
    }

    /**
     * Returns the factory itself if it already is an ATypeViewerFactory,
     * otherwise wraps it in a FactoryWrapper.
     */
    private ATypeViewerFactory getExtendedTypeViewerFactory(ITypeViewerFactory typeViewerFactory) {
        // ATypeViewerFactory instances, including every factory loaded from extensions, are stored
        // as they are; only other implementations get a wrapper.
        if (typeViewerFactory instanceof ATypeViewerFactory) {
            return (ATypeViewerFactory) typeViewerFactory;
        }
        return new FactoryWrapper(typeViewerFactory);
    }

    /**
     * A fresh wrapper is made for plain factories, and it still matches the stored one because
     * FactoryWrapper.equals compares the wrapped factories. The result tells whether an element
     * was removed.
     */
    public synchronized boolean removeTypeViewerFactory(ITypeViewerFactory typeViewerFactory) {
        return fTypeViewerFactories.remove(getExtendedTypeViewerFactory(typeViewerFactory));
    }

    /**
     * @param genericServices
     *            - The {@link IGenericServices} to use when retrieving
     *            <code>ITypeViewer</code>s from the registered factories.
     * @return an array of the <code>ITypeViewer</code> objects the factories
     *         could provide
     */
    public synchronized ITypeViewer[] getTypeViewers(IGenericServices genericServices) {
        // Works from an array copy of the collection, so the loop doesn't iterate the collection
        // itself.
        ATypeViewerFactory[] factories = this.fTypeViewerFactories.toArray(new ATypeViewerFactory[0]);
        ArrayList<ITypeViewer> viewerList = new ArrayList<ITypeViewer>();
        for (int i = 0; i < factories.length; i++) {
            try {
                // Every factory is asked with an empty property map, and null results are dropped,
                // so the array can be shorter than the number of factories.
                ITypeViewer typeViewer = factories[i].getTypeViewer(genericServices, Collections.EMPTY_MAP);
                if (typeViewer != null) {
                    viewerList.add(typeViewer);
                }
            } catch (Throwable e) {
                fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback().error(
                    MessageFormat.format(
                        Messages.getString("TypeViewerUI.TypeViewerLoadErrorMessage_Log"),
                        factories[i].getClass()
                    ),
                    e
                );
            }
        }
        ITypeViewer[] viewers = new ITypeViewer[viewerList.size()];
        viewerList.toArray(viewers);
        return viewers;
    }

    @Override
    public synchronized ATypeViewerFactory getTypeViewerFactory(Map widgetProperties) {
        Iterator<ATypeViewerFactory> iterator = this.fTypeViewerFactories.iterator();
        while (iterator.hasNext()) {
            ATypeViewerFactory factory = iterator.next();
            if (factory.isFactoryForTypeViewerFigure(widgetProperties)) {
                return factory;
            }
        }
        return null;
    }

    @Override
    public synchronized ATypeViewerFactory getTypeViewerFactory(ITypeViewer typeViewer) {
        Iterator<ATypeViewerFactory> iterator = this.fTypeViewerFactories.iterator();
        while (iterator.hasNext()) {
            ATypeViewerFactory factory = iterator.next();
            if (factory.isFactoryForTypeViewer(typeViewer)) {
                return factory;
            }
        }
        return null;
    }

    /**
     * Adapts a plain ITypeViewerFactory to an ATypeViewerFactory so it can be
     * kept in the factory manager.
     */
    private class FactoryWrapper extends ATypeViewerFactory {
        private final ITypeViewerFactory fFactory;

        public FactoryWrapper(ITypeViewerFactory factory) {
            // The base class gets the outer instance's services, not anything from the wrapped
            // factory.
            super(TypeViewerUI.this.fUserInterfaceServices);
            fFactory = factory;
        }

        /**
         * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.
         *      ATypeViewerFactory#isFactoryForTypeViewer(String)
         */
        @Override
        public boolean isFactoryForTypeViewer(String typeViewerClassName) {
            return fFactory.isFactoryForTypeViewer(typeViewerClassName);
        }

        /**
         * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.
         *      ATypeViewerFactory#getTypeViewer
         *      (com.dorratra.ui.IGenericServices, java.util.Map)
         */
        @Override
        public ITypeViewer getTypeViewer(IGenericServices genericServices, Map props) {
            // Both arguments are ignored; the wrapped factory's no-argument getTypeViewer supplies
            // the viewer.
            return fFactory.getTypeViewer();
        }

        // For all practical intents and purposes, two instances of this class
        // are equal if their enclosed factory instances are.
        /**
         * Overrides the equals method, and compares the embedded factories in
         * both instances.
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FactoryWrapper) {
                // This is what lets removeTypeViewerFactory, which wraps its argument anew, find
                // the wrapper stored by an earlier add.
                return fFactory.equals(((FactoryWrapper) obj).fFactory);
            } else {
                return super.equals(obj);
            }
        }
    }

    /**
     * An IExtensionChangeHandler that will add and remove
     * ITypeViewerFactory extensions to this TypeViewerUI, as they become
     * available or unavailable while this plugin is running.
     */
    private class TypeViewerFactoryExtensionChangeHandler implements IExtensionChangeHandler {
        /**
         * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#removeExtension
         *      (org.eclipse.core.runtime.IExtension, java.lang.Object[])
         */
        public void removeExtension(IExtension extension, Object[] objects) {
            // The objects are those passed to registerObject for this extension. Since they are
            // ATypeViewerFactory, each is removed by its own equals.
            for (Object removedObject : objects) {
                removeTypeViewerFactory((ITypeViewerFactory) removedObject);
            }
        }

        /**
         * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#addExtension
         *      (org.eclipse.core.runtime.dynamichelpers.IExtensionTracker,
         *      org.eclipse.core.runtime.IExtension)
         */
        public void addExtension(IExtensionTracker tracker, IExtension extension) {
            // Reuses the load path for a single extension, so new factories are registered with
            // the tracker and failures are logged just as at startup.
            List<ATypeViewerFactory> newFactories =
                getEclipseTypeViewerFactoryPlugins(new IExtension[] {
                    extension
                });
            for (ATypeViewerFactory factory : newFactories) {
                addTypeViewerFactory(factory);
            }
        }
    }

    /**
     * Tracker handler for the typeViewer extension point. It mirrors the factory handler but
     * builds ExtensionTypeViewerFactory objects through getEclipseTypeViewerPlugins.
     */
    private class TypeViewerExtensionChangeHandler implements IExtensionChangeHandler {
        /**
         * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#removeExtension
         *      (org.eclipse.core.runtime.IExtension, java.lang.Object[])
         */
        public void removeExtension(IExtension extension, Object[] objects) {
            for (Object removedObject : objects) {
                // Removal runs through the synchronized removeTypeViewerFactory, so it cannot
                // overlap a lookup in progress.
                removeTypeViewerFactory((ITypeViewerFactory) removedObject);
            }
        }

        /**
         * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#addExtension
         *      (org.eclipse.core.runtime.dynamichelpers.IExtensionTracker,
         *      org.eclipse.core.runtime.IExtension)
         */
        public void addExtension(IExtensionTracker tracker, IExtension extension) {
            // Runs the single new extension through the same path used at startup, so its elements
            // are wrapped, registered with the tracker and logged the same way.
            List<ATypeViewerFactory> newFactories = getEclipseTypeViewerPlugins(new IExtension[] {extension});
            for (ATypeViewerFactory factory : newFactories) {
                addTypeViewerFactory(factory);
            }
        }
    }
}
