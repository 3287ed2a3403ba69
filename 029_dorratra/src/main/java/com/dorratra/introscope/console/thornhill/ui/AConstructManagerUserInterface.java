package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.ARemoteCommandObserver;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.EnforcePermissionsAction;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.console.thornhill.ui.util.EnforceAnyDomainPermissionsAction;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.SimpleCompoundConfirmationAction;
import com.dorratra.ui.swing.IListeningListModel;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Implementation of a AManagerUserInterface that operates in the context
 * of a AConstructTrackingConsoleManager.  This kind of AManagerUserInterface
 * is most useful for user interfaces that in some way manage Thornhill
 * constructs or need to otherwise account for a IThornhillItem that has
 * associated with it somehow a single underlying Thornhill construct.
 */
public abstract class AConstructManagerUserInterface extends AManagerUserInterface
{
    /**
     * Constructor for AConstructManagerUserInterface
     */
    protected AConstructManagerUserInterface(
        IGenericServices procurer,
        ThornhillUserInterface ui,
        AConstructTrackingConsoleManager manager)
    {
        // This runs after super() has stored the manager, because getPrimaryItemType reads it
        // through getThornhillConsoleManager. It registers this instance with the
        // ThornhillUserInterface under its primary item type.
        super(procurer, ui, manager);
        ui.trackManagingUserInterface(this, getPrimaryItemType());
    }

    /** Accessor method returning the AConstructTrackingConsoleManager for
     * which this user interface implements.
     * 
     * @return  The AConstructTrackingConsoleManager for which this user interface
     * implements.
     */
    public AConstructTrackingConsoleManager getConstructTrackingConsoleManager()
    {
        // This cast holds because the constructor only accepts an
        // AConstructTrackingConsoleManager. The manager field in AManagerUserInterface is private
        // and assigned only in its constructor.
        return (AConstructTrackingConsoleManager) getThornhillConsoleManager();
    }

    /** Accessor method that returns the primary ESE-specific item type associated with 
     * instances constructed by the AConstructTrackingConsoleManager associated with this
     * user interface.  Note that this is mostly a matter of convenience -- the value
     * is obtained directly from the AConstructTrackingConsoleManager associated with
     * this user interface.
     * 
     *  @return The primary ESE-specific item type associated with instances
     * constructed by the AConstructTrackingConsoleManager associated with this
     * user interface
     * 
     * @see com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface#getThornhillConsoleManager()
     * @see com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager#getPrimaryESEItemType()
     */
    public int getPrimaryESEItemType()
    {
        // This delegates on every call and caches nothing, so it always reflects the manager.
        return getConstructTrackingConsoleManager().getPrimaryESEItemType();
    }

    /** Accessor method that returns the primary ItemType associated with 
     * instances constructed by the AConstructTrackingConsoleManager associated with this
     * user interface.  Note that this is mostly a matter of convenience -- the value
     * is obtained directly from the AConstructTrackingConsoleManager associated with
     * this user interface.
     * 
     *  @return The primary ItemType associated with instances
     * constructed by the AConstructTrackingConsoleManager associated with this
     * user interface
     * 
     * @see com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface#getThornhillConsoleManager()
     * @see com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager#getPrimaryItemType()
     */
    public ItemType getPrimaryItemType()
    {
        return getConstructTrackingConsoleManager().getPrimaryItemType();
    }

    /** Returns the New Command name for the given type. */
    public String getNewActionLocalizedName(ItemType iType)
    {
        // The "New_Item_Command" string is formatted with the display name that
        // ThornhillUserInterface gives for the item type.
        return getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
            "New_Item_Command",
            getThornhillUserInterface().getItemTypeName(iType));
    }

    /** Returns an AEditorPanel used to edit the details for an IThornhillItem. 
     * 
     *  @param item An item whose editor you want to get.
     * 
     *  @return An AEditorPanel to edit the IThornhillItem in question.
     * 
     * @see com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel
     */
    abstract public AEditorPanel getEditorPanel(IThornhillItem item);

    /** Factory method used to cause instances to create and return IListeningListModel
     * user interfaces if desired.  Note that a IListeningListModel is not generally 
     * used when you want to have two list table models on the screen at the same time
     * and it is not needed when selecting one item from a list of many.  It is intended
     * for use when you have one item in a list and you are editing its details, in 
     * which case the list table model corresponding to the AEditorPanel that allows you
     * to edit the details will be automatically updated when its name changes.
     * 
     *  @return A IListeningListModel for representing a set of constructs of
     * a type being handled by the implementor of this class.
     * 
     * @see com.dorratra.ui.swing.IListeningListModel
     */
    public IListeningListModel newConstructListModelInstance()
    {
        // The default list model is bound to this UI's construct tracking manager, and every call
        // builds a new model.
        return new ListeningConstructListModel(getConstructTrackingConsoleManager());
    }

    /** Factory method used to cause this user interface to create and return a
     * ConstructTableModel corresponding to the given IConstructFilter, with a single
     *  column for item name as specified by <code>wantItemNameColumn</code> and with an 
     *  Operating Console column specified by <code>wantDispatcherColumn</code>.
     * 
     *  @param filter    A filter determining the set of constructs that should
     *  be represented by the ConstructTableModel to be returned
     * 
     *  @param wantItemNameColumn    Whether the ConstructTableModel to be returned 
     *  should have an Item Name column
     * 
     *  @param wantDispatcherColumn  Whether the ConstructTableModel to be returned 
     *  should have a Dispatcher name column
     * 
     *  @return A ConstructTableModel responsible for representing a set of
     *  constructs of a type being handled by the implementor of this class.
     */
    abstract public ConstructTableModel newConstructTableModelInstance(
        IConstructFilter filter,
        boolean wantItemNameColumn,
        boolean wantDispatcherColumn);

    /** Implementation of AManagerUserInterface#getContextualCommands which returns a list
     * of IExtendedAction objects representing commands that can be executed
     * during the context of an IThornhillItem selection that has this UI 
     * as its most specific AManagerUserInterface.  In this case, that includes
     * all the commands contained in the super class, plus the destroy command.
     * 
     *  @param parentComponent   Component that will be used to parent
     *  windows opened by the commands.
     * 
     *  @param item The selected IThornhillItem.
     * 
     *  @return The contextual commands applicable when <code>item</code> is
     *  selected.
     * 
     * @see com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface#getContextualCommands(Component, IThornhillItem)
     * @see com.dorratra.introscope.console.thornhill.manager.IThornhillItem
     */
    @Override
    public List getContextualCommands(
        Component parentComponent,
        IThornhillItem item)
    {
        // The base implementation returns a new ArrayList on each call, so appending here changes
        // no shared list. Any class between this one and AManagerUserInterface must also return a
        // modifiable list.
        List commandList = super.getContextualCommands(parentComponent, item);
        // The destroy command is always appended last. The cast requires every item that reaches
        // this UI to be an AThornhillConstruct; any other IThornhillItem throws ClassCastException
        // here.
        commandList.add(
            getConfirmAndDestroyConstructAction(
                parentComponent,
                (AThornhillConstruct) item));
        return commandList;
    }


    /** Request that this user interface create and return an IExtendedAction that
     * will create a specified construct, promting the user for particulars 
     * as necessary, and adjusting the workstation model as needed.  This IExtendedAction
     * is also expected to prompt the user before creating the construct.
     * 
     *  @param parent    Parent component under which any GUI elements should be
     *  parented.
     * 
     *  @param itemType The ItemType corresponding to the type of Construct that 
     *  should be created by this ExtendedAction when triggered.
     * 
     *  @return An IExtendedAction that, when triggered, will prompt the user for
     *  particulars about an Construct to be created and attempt to create it.
     */
    public abstract IExtendedAction getPromptAndCreateNewConstructAction(
        Component parent,
        ItemType itemType)
    throws UnknownItemTypeException;
    
    
    /** Returns an enforcement action enforcing that in the given domain, the user is allowed
     * to create an element.
     * 
     *  @param domain The domain in which the element would be created
     *  @return IExtendedAction that enforces permissions to creation of an element in <code>domain</code>
     */
    public IExtendedAction getEnforceCreationPermissionsAction(IDomain domain) 
    {
        // This checks the create-element activity against the nexus manager for the given domain
        // only.
        return new EnforcePermissionsAction(
            domain, 
            new Activity(Activity.kCreateElement, null),
            getConstructTrackingConsoleManager().getNexusManager());
    }

    /** Returns an enforcement action gating whether the user may create an element
     *  in any domain. 
     * 
     *  @return IExtendedAction that enforces permissions to create an element.
     */
    public IExtendedAction getEnforceCreationPermissionsAction() 
    {
        // This is a single-activity array, checked across domains: it passes if the user may
        // create an element in any of them.
        Activity[] activity = new Activity[]{new Activity(Activity.kCreateElement, null)};
        return new EnforceAnyDomainPermissionsAction(
            activity, getConstructTrackingConsoleManager().getNexusManager());
    }
    
    /** Returns an enforcement action enforcing that in the given domain, the user is allowed
     * to delete an element.
     * 
     *  @param domain The domain containing the element to delete
     *  @return IExtendedAction that enforces permissions to deletion of an element in <code>domain</code>
     */
    public IExtendedAction getEnforceDeletionPermissionsAction(IDomain domain) 
    {
        // This is the delete activity, checked in the one domain passed in; the destroy action
        // supplies the construct's own domain.
        Activity activity    =
                new Activity(Activity.kDelete, null);
        return new EnforcePermissionsAction(domain, activity, getConstructTrackingConsoleManager().getNexusManager());
    }
  
    
    /**
     * Returns an IExtendedAction that, when triggered, will prompt the user
     * for confirmation of intent to destroy the given construct,
     * returning without destruction if the intent is not confirmed.  If
     * the intent is confirmed, the construct will be programatically
     * destroyed.
     * 
     * @param  parentComponent component parenting the confirmation dialog
     * @param  construct construct to destroy if action is triggered and confirmed
     * 
     * @return An IExtendedAction that can be used interactively to confirm and, if appropriate,
     *         destroy the passed construct
     */
    public IExtendedAction getConfirmAndDestroyConstructAction(final Component parentComponent,
                                                               final AThornhillConstruct construct)
    {
        IStringLocalizer stringLocalizer = getStringLocalizer();

        // get the domain associated with the construct
        IDomain domain = null;
        // Only bundled constructs and bundles expose a Thornhill domain. The domain decides where
        // deletion permission is checked.
        if (construct instanceof AThornhillBundledConstruct) 
        {
            AThornhillBundledConstruct aBundledConstruct = (AThornhillBundledConstruct) construct;
            domain = aBundledConstruct.getThornhillDomain().getDomain();
        } 
        else if (construct instanceof ThornhillBundle) 
        {
            ThornhillBundle aBundle = (ThornhillBundle) construct;
            domain = aBundle.getThornhillDomain().getDomain();
        }
        else 
        {
            // Any other construct class has no domain lookup. It reports an assertion failure
            // naming its class instead.
            Assertion.wilyFail(Messages.getString("AConstructManagerUserInterface.ClassDeletionException_Log", construct.getClass().getName()));
        }

        // create the contents of the compound action
        CompoundExtendedAction  destroyConstructAction  =
                new CompoundExtendedAction(getDestroyConstructActionName(construct));
        // The deletion-permission and editability checks go in as passive actions before the
        // destroy step, so they precede it within the compound.
        destroyConstructAction.addPassiveExtendedAction(
                getEnforceDeletionPermissionsAction(domain));
        destroyConstructAction.addPassiveExtendedAction(
                construct.getEnforceEditableAction());
        // The destroy step keeps only the construct ID and looks the construct up again when it is
        // triggered.
        destroyConstructAction.addExtendedAction(
                new DestroyConstructAction(construct.getConstructID()));
        
        // create the action
        String confirmDestroyCommandMessage =
                stringLocalizer.IStringLocalizer_getFormattedLocalizedString(
                        "Confirm_Construct_Destroy_Message",
                        construct.getTypeNameSingularLocalizedString(stringLocalizer),
                        construct.getName());
        String confirmDestroyCommandDialogTitle =
                stringLocalizer.IStringLocalizer_getLocalizedString(
                        "Confirm_Construct_Destroy_Dialog_Title");
        String yesButtonText =
                stringLocalizer.IStringLocalizer_getLocalizedString("Confirm_Yes");
        String noButtonText =
                stringLocalizer.IStringLocalizer_getLocalizedString("Confirm_No");
        // The order matters: index 0 is Yes and index 1 is No. buttons[1], the No label, is also
        // passed separately after the array.
        String[] buttons =
            { yesButtonText, noButtonText };
        // The compound is wrapped by the confirmation, so neither the permission checks nor the
        // destroy run unless the user confirms.
        IExtendedAction confirmationAction =
            (IExtendedAction)new SimpleCompoundConfirmationAction(
                getGenericServices(),
                parentComponent,
                confirmDestroyCommandMessage,
                confirmDestroyCommandDialogTitle,
                3,
                null,
                buttons,
                buttons[1],
                (IExtendedAction)destroyConstructAction);
        
        return confirmationAction;
    }
    
    /** Returns the name of the action to destroy an Construct, used so that subclasses can apply
     * their own truncation rules.
     * 
     *  @param construct The construct to be destroyed
     * 
     *  @return The localized name for the action that will destroy <code>construct</code>
     */
    protected String getDestroyConstructActionName(AThornhillConstruct construct)
    {
        // The name passes through getTruncatedName with a limit of 35 and the localized
        // TruncationMarker, which keeps the command label short. Subclasses override this method
        // to apply their own rule.
        String truncatedConstructName = construct.getTruncatedName(35, getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
        return getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
            "Destroy_Construct_Command",
            construct.getTypeNameSingularLocalizedString(getStringLocalizer()),
            truncatedConstructName);
    }
    
    /**
     * Returns an IExtendedAction that, when run, will produce an AESEDescriptor with
     * the given name, cloned from the AESEDescriptor it consumes.
     * 
     * @param   newName The name of the new generated AESEDescriptor
     * 
     * @return  An IExtendedAction which generates a AESEDescriptor with the given name
     */
    public IExtendedAction getProduceDescriptorWithNewNameFromConsumedDescriptorAction(String newName)
    {
        // Each call returns a new action, because the action stores the consumed descriptor and
        // the produced one.
        return new ProduceDescriptorWithNewNameFromConsumedDescriptorAction(newName);
    }
    
    /**
     * Private one-way IExtendedAction that produces an AESEDescriptor with a
     * given new name from the AESEDescriptor it consumes.
     */
    private class ProduceDescriptorWithNewNameFromConsumedDescriptorAction extends AOneWayExtendedAction
    {
        /**
         * Constructor for ProduceDescriptorWithNewNameFromConsumedDescriptorAction
         * 
         *  @param  newName The new name to be used for the produced descriptor
         */
        public ProduceDescriptorWithNewNameFromConsumedDescriptorAction(String newName)
        {
            fNewName = newName;
            // Being both consumer and producer, the action takes a descriptor from the action
            // before it and hands the renamed clone to the next one.
            setIsConsumer(true);
            setIsProducer(true);
        }

        /**
         * Implementation of AOneWayExtendedAction#doTriggerAction(ActionEvent)
         * Sets the fProducedPDescriptor to the cloned products
         * 
         *  @param  event   The event triggering this action
         */
        @Override
        public void doTriggerAction(ActionEvent event)
            throws ExtendedActionException
        {
            // IExtendedAction_setConsumable must have been called before the trigger. The assert
            // only fires when assertions are enabled.
            assert fConsumedDescriptor != null;
            try
            {
                // A null return from the localized-name clone is the signal to retry with a plain
                // string name.
                fProducedPDescriptor = fConsumedDescriptor.generateSafeClone(new LocalizedStringMap(fNewName));
                // If the ESE does not support localized names, try using a string.
                if (fProducedPDescriptor == null)
                {
                    fProducedPDescriptor = fConsumedDescriptor.generateSafeClone(fNewName);
                }
            }
            catch (Exception e)
            {
                // Any exception, runtime ones included, is turned into an ExtendedActionException.
                // If the first clone call throws, the product keeps whatever value it had before
                // this trigger.
                throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
            }
        }
        
        
        /** 
         * Returns the generated cloned AESEDescriptor (with a new name), or null
         * if none has been produced.
         * 
         * @return  The cloned product generated with the new name
         */
        public Object IExtendedAction_getProduct()
        {
            // This stays null until a trigger has assigned a clone, and a clone call that returns
            // null leaves it null.
            return fProducedPDescriptor;
        }
        
        
        /**
         * Implementation of IExtendedAction#setConsumable().  Only accepts
         * AESEDescriptor instances to consume.
         * 
         *  @param  consumable    The object consumed, expected to be a AESEDescriptor
         *          instance
         */
        public void IExtendedAction_setConsumable(Object consumable)
        {
            // With assertions disabled, a non-descriptor argument fails with ClassCastException on
            // the next line instead.
            assert consumable instanceof AESEDescriptor;
            fConsumedDescriptor = (AESEDescriptor) consumable;
        }

        /** The AESEDescriptor consumed */
        private AESEDescriptor  fConsumedDescriptor;
        /** The AESEDescriptor produced */
        private AESEDescriptor  fProducedPDescriptor;
        /** The new name for the AESEDescriptor produced */
        private String          fNewName;

        /**
         * Default serial version UID.
         */
        private static final long serialVersionUID = 4897763401371059864L;
        
    }

    /**
     * Private two-way IExtendedAction to be used to destroy a construct.
     */
    private class DestroyConstructAction extends ATwoWayExtendedAction
    {
        /**
         * Default serial version UID.
         */
        private static final long serialVersionUID = 6261363250255232170L;

        /**
         * Constructor for DestroyConstructAction
         * 
         *  @param  constructID    ID for construct to be destroyed
         */
        public DestroyConstructAction(AESEConstructID constructID)
        {
            // The ID is replaced after an undo, so a later trigger destroys the recreated
            // construct.
            fConstructID = constructID;
        }

        /**
         * Implementation of ATwoWayExtendedAction#doTriggerAction(ActionEvent)
         * Destroys the given construct, keeping remote descriptors around for restoring
         * construct if needed to undo
         * 
         *  @param  event   Event firing the action
         */
        public void doTriggerAction(ActionEvent event)
            throws ExtendedActionException
        {
            try
            {
                // The descriptor must be captured before destroyConstructID, because undo rebuilds
                // the construct from it.
                fDescriptor = getConstructTrackingConsoleManager().findThornhillConstruct(fConstructID).getCurrentESEDescriptor();
                assert fDescriptor != null;
                getConstructTrackingConsoleManager().destroyConstructID(
                    fConstructID);
            }
            catch (ESEException esee)
            {
                // Only ESEException is converted here; other exceptions propagate unchanged.
                throwExtendedActionExceptionFromGenericException(getStringLocalizer(), esee);
            }
        }

        /**
         * Implementation of ATwoWayExtendedAction#doUndoAction()
         * Undoes this action by creating a new construct that replaces the destroyed construct
         * the twin of the destroyed construct will have the same properties and name, but since we
         * are only sending descriptors, the actual object will be new, up to the programmer to
         * ensure any properties not handled by the AESEDescriptor are taken care of
         */
        public void doUndoAction()
            throws ExtendedActionException
        {
            try
            {
                // The construct is recreated from the saved descriptor. The new construct's ID is
                // stored so that a repeated trigger targets it and not the destroyed one.
                fConstructID = getConstructTrackingConsoleManager().createRemoteConstructOnServer(fDescriptor, 0).getConstructID();
            }
            catch (ESEException esee)
            {
                throwExtendedActionExceptionFromGenericException(getStringLocalizer(), esee);
            }
        }

        /** The IDescriptor used to restore the construct if undo is needed */
        private IDescriptor         fDescriptor;
        /** ID for construct destroyed, updated if action is undone */
        private AESEConstructID   fConstructID;
    }
    
    /**
     * Private IExtendedAction to be used to destroy a construct without blocking console thread.
     * Synchronizes remote command state with command execution state.
     */
    private class AsyncDestroyConstructAction extends DestroyConstructAction
    {
        /**
         * Default serial version UID.
         */
        private static final long serialVersionUID = -3354655286449715025L;

        /**
         * Constructor for AsyncDestroyConstructAction
         * 
         *  @param  constructID    ID for construct to be destroyed
         *  @param  remoteObserver Observer notified of the command's progress
         */
        public AsyncDestroyConstructAction(AESEConstructID constructID, ARemoteCommandObserver remoteObserver)
        {
            super(constructID);
            fRemoteObserver = remoteObserver;
        }

        /**
         * Implementation of DestroyConstructAction#doTriggerAction(ActionEvent)
         * Invokes the destroy construct action asynchronously.
         * 
         *  @param  event   Event firing the action
         */
        public void doTriggerAction(final ActionEvent event)
            throws ExtendedActionException
        {
            // The observer is notified before the work is queued, so it learns of execution even
            // though the destroy runs later.
            fRemoteObserver.noticeAboutToExecute();
            // This returns at once; the destroy runs later on the console event pump. Failures
            // therefore go to the observer, and none are thrown to the caller.
            getConsole().getEventPumpManager().getEventPump().invokeLater(new IEventMarkedRunnable() {
                public void IEventMarkedRunnable_run(EventMarker eventMarker)
                {
                    try
                    {
                        // The qualified super call reaches the synchronous DestroyConstructAction
                        // version; calling doTriggerAction here would just queue again.
                        AsyncDestroyConstructAction.super.doTriggerAction(event);
                        // A null result tells the observer the command completed without error.
                        fRemoteObserver.noticeCommandResult(null);
                    }
                    catch (ExtendedActionException eae)
                    {
                        fRemoteObserver.noticeException(eae);
                    }
                }
            });
        }

        /**
         * Implementation of ATwoWayExtendedAction#doUndoAction()
         * Undoes this action by deferring parent class Undo and not waiting
         */
        public void doUndoAction()
            throws ExtendedActionException
        {
            // Undo is also deferred. Unlike the trigger, only a failure is reported, and the
            // observer gets no notice on start or success.
            getConsole().getEventPumpManager().getEventPump().invokeLater(new IEventMarkedRunnable() {
                public void IEventMarkedRunnable_run(EventMarker eventMarker)
                {
                    try
                    {
                        AsyncDestroyConstructAction.super.doUndoAction();
                    }
                    catch (ExtendedActionException eae)
                    {
                        fRemoteObserver.noticeException(eae);
                    }
                }
            });
        }
        
        /** ARemoteCommandObserver to notify of command completion */
        private ARemoteCommandObserver          fRemoteObserver;
    }
}
