package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.feature.FeatureManager;
import com.dorratra.introscope.console.thornhill.ui.alertaction.InvalidServerAlertActionEditor;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.beans.action.IAlertActionService;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.UnimplementedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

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
 * The Alert Action Manager is responsible for mediating between a group of
 * console-side Alarm Action Modules and the server.
 * <p>
 * The Alert Action Manager follows most of the layout common to {@link ABundledConstructTrackingConsoleManager}s.
 */
public class AlertActionManager extends ABundledConstructTrackingConsoleManager<AAlertActionDescriptor> {
    /** the map is keyed by ActionName as used by the AlertAction Editors */
    private final Map<String, AAlertActionModule> fModules;
    /**
     * Placeholder returned by getAlertActionModule for the reserved key
     * "UnknownActionPlaceholder". It is never put into fModules, so getModulesArray and
     * getBundledDescriptorFactory never see it. It can only supply an editor; creating a
     * descriptor from it fails the assertion.
     */
    private final AAlertActionModule fInvalidActionAlertModule = new AAlertActionModule("UnknownActionPlaceholder") {
        public AAlertActionDescriptor createNewActionAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException {
            Assertion.wilyFail();
            return null;
        }

        // An empty name rather than null, so toString returns an empty string instead of null.
        public String getLocalizedName() {
            return "";
        }

        public AAlertActionEditor getEditor() {
            return new InvalidServerAlertActionEditor();
        }
    };
    /**
     * Watches the extension point so modules follow plugins being added or removed at runtime. It
     * is null after teardown.
     */
    private ExtensionTracker                                  fActionExtensionTracker;

    /**
     * The constructor takes pointers to the {@link EventPumpManager} (so
     * that an event handling thread can be created), to the bundle manager (so
     * that it can manage construct/bundle association), and to the feature
     * manager.
     * <p>
     * The key mechanism for communication to the server common to most managers
     * is the {@link IAlertActionService} stateServer.
     * 
     * @param em the {@link ThornhillConsole}
     * @param ept the EvenPumpManager for this user interface
     * @param bm the BundleManager for this user interface
     * @param fm the FeatureManager for this user interface
     */
    public AlertActionManager(ThornhillConsole em, EventPumpManager ept, BundleManager bm, FeatureManager fm) {
        super(em, "AlertAction_Subsystem_Name", ept, 1008,
        IGizmoManagerEventListener.class, new String[] { "Alarm_Noun", "Alarm_Plural_Noun" }, AlertActionItemType.kAlertActionItemType, bm);

        infoSubsystemStarting();

        // Must exist before initializeAlertActionExtensionPoint runs, because loading extensions
        // puts modules into this map.
        fModules = new HashMap<String, AAlertActionModule>();
        initializeAlertActionExtensionPoint();

        infoSubsystemInitialized();
    }

    private void initializeAlertActionExtensionPoint() {
        final IExtensionPoint appFactoryExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
            "com.dorratra.introscope.workstation.alertActionModule");
        IExtension[] extensions = appFactoryExtensionPoint.getExtensions();

        // The tracker must exist before loadAlertActionExtensions, which registers every loaded
        // module with it.
        fActionExtensionTracker = new ExtensionTracker(Platform.getExtensionRegistry());
        IFilter filter = ExtensionTracker.createExtensionPointFilter(appFactoryExtensionPoint);
        IExtensionChangeHandler handler = new ActionExtensionChangeHandler();
        fActionExtensionTracker.registerHandler(handler, filter);
        // The handler is registered before the current extensions are loaded, so extensions
        // contributed later arrive through addExtension.
        loadAlertActionExtensions(extensions);
    }

    /**
     * Implements {@link ABundledConstructTrackingConsoleManager}'s
     * {@link ABundledConstructTrackingConsoleManager#getStateServiceClass()} to
     * return the Class identifying the specific stateServer type for use with
     * this subsystem.
     * 
     * @return Class for the {@link IAlertActionService}.
     */
    protected Class getStateServiceClass() {
        return IAlertActionService.class;
    }

    private IAlertActionService getAlertActionService() throws ServerNotAvailableException {
        return (IAlertActionService) getConstructStateService();
    }

    public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType e) throws UnknownItemTypeException {
        // This overload has no clone source to take an action key from, so it always throws.
        throw new UnimplementedException();
    }

    /**
     * This implementation throws if it can't create the descriptor that matches the new item type.
     */
    public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType e, IBundledDescriptor cloneSource) throws UnknownItemTypeException {
        // Only a clone source that is an AAlertActionDescriptor whose action key names a
        // registered module can yield a factory. A null or other source, an unknown key, or any
        // exception raised while the module builds the descriptor all end in
        // UnimplementedException.
        IBundledDescriptorFactory exportDescriptorFactory = null;
        if (cloneSource instanceof AAlertActionDescriptor) {
            AAlertActionDescriptor desc = (AAlertActionDescriptor) cloneSource;
            String actionType = desc.getActionKey();
            // This reads fModules directly, so the placeholder key finds no module here.
            AAlertActionModule module = fModules.get(actionType);
            if (module != null) {
                try {
                    // Get the descriptor from the module
                    ESEBootstrapDescriptor descriptor = new ESEBootstrapDescriptor(new LocalizedStringMap(desc.getName()), desc.isIndividuallyActive(),
                            desc.getModuleID(), e);
                    // The new bootstrap carries the clone source's name, activation flag and
                    // module ID, but the item type the caller asked for.
                    exportDescriptorFactory = module.createNewActionAlertDescriptor(descriptor).getDescriptorFactory();
                } catch (Exception t) {
                    // If the module does not implement the stubbed-out method correctly, an exception will be thrown
                }
            }
        }
        if (exportDescriptorFactory == null) {
            throw new UnimplementedException();
        }
        return exportDescriptorFactory;
    }

    /**
     * Given a known ESE identifier for an alert action, find it in the list of
     * currently-loaded alert actions, and return the {@link ThornhillAlertAction}
     * if found, or null if not found.
     * 
     * @param key the ESE Alert Action identifier
     * @return null if not found, and a ThornhillAlertAction reference otherwise.
     */
    public ThornhillAlertAction lookupAlertAction(ESEAlertActionID key) {
        return (ThornhillAlertAction) lookupThornhillConstruct(key);
    }

    public Collection<ThornhillAlertAction> lookupAlertActions(ESEAlertActionID[] alertActions) {
        // IDs with no loaded construct are skipped, so the result can be shorter than the input.
        // The returned collection is read-only.
        Collection<ThornhillAlertAction> thornhillAlertActions = new ArrayList<ThornhillAlertAction>();
        for (ESEAlertActionID id : alertActions) {
            ThornhillAlertAction thornhillAlertAction = lookupAlertAction(id);
            if (thornhillAlertAction != null) {
                thornhillAlertActions.add(thornhillAlertAction);
            }
        }
        return Collections.unmodifiableCollection(thornhillAlertActions);
    }

    public ThornhillAlertAction lookupAlertAction(String name) {
        return (ThornhillAlertAction) lookupThornhillConstruct(name);
    }

    /** Convenience cast for client code */
    public ThornhillAlertAction findAlertAction(String key) throws ConstructNotFoundException {
        return (ThornhillAlertAction) findThornhillConstruct(key);
    }

    public Object[] getAlertActionsByModule(String domainName) throws ConstructNotFoundException {
        return getBundledConstructsByModuleAndType(domainName, AlertActionItemType.kAlertActionItemType);
    }

    public ThornhillAlertAction getAlertActionByNameAndModule(String actionName, String moduleName) throws ConstructNotFoundException {
        return (ThornhillAlertAction) getBundledConstructByNameAndModule(actionName, moduleName);
    }

    /**
     * This implementation of {@link ABundledConstructTrackingConsoleManager}'s
     * {@link ABundledConstructTrackingConsoleManager#allocateThornhillConstruct(AESEConstructID, com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor)}
     * will allocate a {@link ThornhillAlertAction} object for use in application
     * logic and other managers.
     * 
     * @param ese the remote handle for this construct
     * @param descriptor the remote descriptor for this construct
     * @return a newly-constructed Thornhill representation of a server-side
     * AlarmAction.
     */
    protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID ese, AAlertActionDescriptor descriptor) {
        return new ThornhillAlertAction(this, (ESEAlertActionID) ese, descriptor);
    }

    protected ThornhillEvent allocateTypedRewindFinishedEvent(int eventId) {
        return new ThornhillAlertActionEvent(eventId);
    };

    /**
     * Given a concrete management interface and an event Id, create a
     * subsystem-specific event corresponding to that Id, and return it.
     * 
     * @param evId the ID of the new {@link ThornhillEvent}
     * @param gizmo the event source construct.
     * @return a newly created {@link ThornhillAlertActionEvent} referencing the gizmo
     * and carrying the evId.
     */
    protected ThornhillConstructEvent allocateTypedConstructEvent(int evId, AThornhillConstruct gizmo) {
        return new ThornhillAlertActionEvent(evId, (ThornhillAlertAction) gizmo);
    }

    /**
     * Given a concrete management interface, an event Id, and two descriptors, create a
     * subsystem-specific event corresponding to that Id, referencing the
     * previous and current state descriptors, and return it.
     * 
     * @param evId the ID of the new {@link ThornhillEvent}
     * @param gizmo the event source construct.
     * @return a newly created {@link ThornhillAlertActionEvent} referencing the gizmo
     * and carrying the evId, as well as the two descriptors.
     */
    protected ThornhillConstructEvent allocateTypedConstructEvent(int evId, AThornhillConstruct gizmo, AAlertActionDescriptor descriptorOne,
            AAlertActionDescriptor descriptorTwo) {
        return new ThornhillAlertActionEvent(evId, (ThornhillAlertAction) gizmo, descriptorOne, descriptorTwo);
    }

    /**
     * Given a concrete management interface, an event Id, two booleans, create a
     * subsystem-specific event corresponding to that Id, referencing the
     * previous and current active states, and return it.
     * 
     * @param evId the ID of the new {@link ThornhillEvent}
     * @param gizmo the event source construct.
     * @return a newly created {@link ThornhillAlertActionEvent} referencing the gizmo
     * and carrying the evId, as well as the two booleans.
     */
    public ThornhillConstructEvent allocateTypedConstructEvent(int evId, AThornhillConstruct gizmo, boolean one, boolean two) {
        return new ThornhillAlertActionEvent(evId, (ThornhillAlertAction) gizmo, one, two);
    }

    /**
     * Given a concrete management interface, an event Id, four booleans, create a
     * subsystem-specific event corresponding to that Id, referencing the
     * current and previous active and editable states, and return it.
     * 
     * @param evId the ID of the new {@link ThornhillEvent}
     * @param gizmo the event source construct.
     * @return a newly created {@link ThornhillAlertActionEvent} referencing the gizmo
     * and carrying the evId, plus the four booleans.
     */
    public ThornhillConstructEvent allocateTypedConstructEvent(int evId, AThornhillConstruct gizmo, boolean one, boolean two, boolean three,
            boolean four) {
        return new ThornhillAlertActionEvent(evId, (ThornhillAlertAction) gizmo, one, two, three, four);
    }

    /**
     * Creates an appropriate manager event for the Alert Action subsystem. In this
     * case, that event is of type {@link ThornhillAlertActionEvent}.
     * @return event of type {@link ThornhillAlertActionEvent}.
     */
    protected ThornhillGizmoEvent allocateTypedManagerEvent(int evId) {
        return new ThornhillAlertActionEvent(evId);
    }

    /**
     * @return the AAlertActionModules. Returned in an array, not a map.
     */
    public AAlertActionModule[] getModulesArray() {
        // Order follows HashMap iteration, not registration order.
        AAlertActionModule[] result = new AAlertActionModule[fModules.size()];
        fModules.values().toArray(result);
        return result;
    }

    public void teardown() {
        // The superclass teardown runs first. The tracker is then closed so no further add or
        // remove callbacks reach fModules, and finally the map is emptied.
        super.teardown();
        if (fActionExtensionTracker != null) {
            fActionExtensionTracker.close();
            fActionExtensionTracker = null;
        }
        fModules.clear(); // removes references to the modules
    }

    /**
     * Add a new AlertActionModule to the list of available AlertActions in the
     * console. The module is keyed by its own action key.
     * 
     * @param module the alert action module to make available for alert actions.
     * @pre module != null; module is not a duplicate ActionKey
     */
    public void addNewAlertActionModule(AAlertActionModule module) {
        // A module whose key is already present silently replaces the earlier one. HashMap also
        // accepts a single null key.
        fModules.put(module.getActionKey(), module);
    }

    public void removeAlertActionModule(String actionName) {
        // Removing a key that is not present does nothing.
        fModules.remove(actionName);
    }

    AAlertActionModule getAlertActionModule(String actionName) {
        // The reserved key is checked before the map, so the placeholder is returned even though
        // it is never registered. Any other unknown key gives null, which ThornhillAlertAction
        // turns into a ConcreteAlertActionEditorCreationException.
        if ("UnknownActionPlaceholder".equals(actionName)) {
            return fInvalidActionAlertModule;
        }
        return fModules.get(actionName);
    }

    /**
     * Method to return an {@link ABundledConstructCreationParameters}
     * implemented to return the specific type of BundledCreationParameters for a
     * given {@link AAlertActionModule}.
     * 
     * @param module the {@link AAlertActionModule}
     * @return creation parameters for use by the {@link ConstructCreationDialog}
     */
    @SuppressWarnings("unchecked")
    public ABundledConstructCreationParameters getInitialSimpleCreationParameters(final AAlertActionModule module) {
        // Same fallback as AAlertActionModule.toString: the locale-independent name first, then
        // the name for the default locale.
        String alertActionTypeName = module.getLocalizedName();
        if (alertActionTypeName == null) {
            alertActionTypeName = module.getLocalizedName(Locale.getDefault());
        }
        String initialName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("New_Item_Command", alertActionTypeName);

        return new ABundledConstructCreationParameters<AAlertActionDescriptor>(initialName, getDefaultInitialActivationState(),
                1, null, AlertActionItemType.kAlertActionItemType) {
            // The concrete descriptor is built by the module only when this is called, from the
            // bootstrap descriptor these parameters hold.
            public AAlertActionDescriptor IConstructCreationParameters_getConcreteDescriptor() throws ESEDescriptorException, BadlyFormedNameException {
                return module.createNewActionAlertDescriptor(getESEBootstrapDescriptor());
            }
        };
    }

    /**
     * Each configuration element supplies the action key in its "name" attribute and the module
     * class in its "class" attribute. A CoreException for one element is logged and the remaining
     * elements are still loaded.
     */
    private void loadAlertActionExtensions(IExtension[] extensions) {
        Map<AAlertActionModule, String> actions = new HashMap<AAlertActionModule, String>();
        for (IExtension extension : extensions) {
            IConfigurationElement[] configElements = extension.getConfigurationElements();
            for (int x = 0; x < configElements.length; x++) {
                String actionKey = configElements[x].getAttribute("name");
                try {
                    AAlertActionModule actionModule = (AAlertActionModule) configElements[x].createExecutableExtension("class");
                    // Must come before addNewAlertActionModule, which keys the map by
                    // getActionKey. Otherwise the module would be stored under whatever key it
                    // already had.
                    actionModule.setActionKey(actionKey); // the manager depends on this key value
                    addNewAlertActionModule(actionModule);
                    actions.put(actionModule, extension.getNamespaceIdentifier());
                    // Tying the module to its extension lets removeExtension receive the same
                    // module objects. The reference is weak, so the tracker does not keep the
                    // module alive on its own.
                    fActionExtensionTracker.registerObject(extension, actionModule, IExtensionTracker.REF_WEAK);
                } catch (CoreException e) {
                    getModuleFeedback().verbose(e);
                    getModuleFeedback().error(Messages.getString("AlertActionManager.AlertActionLoadError_Log", actionKey)); //$NON-NLS-1$
                }
            }
        }
    }

    public void testAlertActionImmediately(ESEAlertActionID alertActionID) throws ServerNotAvailableException, ConstructNotFoundException,
            ESEPermissionException {
        // ConnectionException and IllegalSessionException are both reported to callers as
        // ServerNotAvailableException.
        try {
            getAlertActionService().testAlertActionImmediately(getSessionToken(), alertActionID);
        } catch (ConnectionException e) {
            throw new ServerNotAvailableException(e);
        } catch (IllegalSessionException e) {
            throw new ServerNotAvailableException(e);
        }
    }

    /**
     * Keeps fModules in step with extensions contributed or withdrawn after startup.
     */
    private class ActionExtensionChangeHandler implements IExtensionChangeHandler {

        public void addExtension(IExtensionTracker tracker, IExtension extension) {
            // Reuses the startup loader for a single extension, so keys, logging and tracker
            // registration behave the same.
            loadAlertActionExtensions(new IExtension[] { extension });
        }

        public void removeExtension(IExtension extension, Object[] objects) {
            // Matching is by module object, not by key, because the tracker hands back the objects
            // registered for this extension.
            Set<String> keysToRemove = new HashSet<String>();
            Set<Object> removalSet = new HashSet<Object>(Arrays.asList(objects));
            for (Iterator<Entry<String, AAlertActionModule>> it = AlertActionManager.this.fModules.entrySet().iterator(); it.hasNext();) {
                Entry<String, AAlertActionModule> cur = it.next();
                if (removalSet.contains(cur.getValue())) {
                    keysToRemove.add(cur.getKey());
                }
            }

            // Keys are collected first and removed afterwards, so the map is not changed while its
            // entry set is being iterated.
            for (String actionKey : keysToRemove) {
                removeAlertActionModule(actionKey);
            }

        }

    }
}
