/*
 * Supplies the bundle-specific actions and views for the construct manager UI: creating,
 * duplicating and destroying bundles, plus the editor panel and table model. The constructor
 * registers an Eclipse adapter factory so that ThornhillBundle objects adapt to selectables owned
 * by this UI. Creation and duplication are each built as a compound action with three steps in
 * order: a creation-permission check, a modal dialog that produces BundleCreationParameters, and a
 * server-side step that receives them. NewBundleAction is the create step; it consumes the
 * dialog's parameters and produces the new ESEModuleID. Undoing it destroys that module, and
 * redoing it runs the creation again.
 */
package com.dorratra.introscope.console.thornhill.ui.bundle;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.AConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.ListeningConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.console.thornhill.ui.util.BundleCreationModalDialog;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ADestructiveExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.action.SimpleCompoundConfirmationAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;

public class BundleManagerUserInterface extends AConstructManagerUserInterface implements KCoreCommonStringsKeys {
	
	/**
	 * Adapts bundles to ThornhillBundleSelectable instances whose owner is the enclosing UI.
	 */
	private class BundleAdapterFactory extends AThornhillItemAdapterFactory {
		@Override
        protected ASelectable getSelectable(Object adaptableObject) {
			// The cast relies on the constructor registering this factory only for
			// ThornhillBundle.class.
			return new ThornhillBundleSelectable((ThornhillBundle)adaptableObject,
					getGenericServices(), null, BundleManagerUserInterface.this);
		}
	}
	
	/**
	 * Final step of the create compound action: it is handed the dialog's BundleCreationParameters
	 * and hands on the ESEModuleID of the module it creates.
	 */
	private class NewBundleAction extends ATwoWayExtendedAction {
		private static final long serialVersionUID = -4258673024011732212L;
		/**
		 * Filled by IExtendedAction_setConsumable before the action triggers; doTriggerAction
		 * asserts it is non-null.
		 */
		private BundleCreationParameters fInputCreationParams;
		/**
		 * Null until a trigger succeeds; it is what getProduct returns and what undo destroys.
		 */
		private ESEModuleID fOutputModuleID;
		
		/**
		 * Being both producer and consumer lets the compound action pass the dialog output in and
		 * the new module ID out.
		 */
		public NewBundleAction() {
			setIsProducer(true);
			setIsConsumer(true);
		}

        /**
         * Creates the module from the bundle descriptor and creation flags; any exception is
         * rethrown as an ExtendedActionException localized through this UI's string localizer.
         */
        protected void doTriggerAction(ActionEvent ae) throws ExtendedActionException {
			assert fInputCreationParams != null;
			
			try {
				fOutputModuleID = getBundleManager().createModuleOnServer(fInputCreationParams.getESEBundleDescriptor(),
																		  fInputCreationParams.IConstructCreationParameters_getCreationFlags());
			} catch(Exception e) {
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}
		
        /**
         * Destroys the module recorded by the most recent trigger, with failures converted the
         * same way as in doTriggerAction.
         */
        protected void doUndoAction() throws ExtendedActionException {
			try {
				getBundleManager().destroyConstructID(fOutputModuleID);
			} catch(Exception e) {
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}
		
        /**
         * Creates the module again with a null event; fOutputModuleID is overwritten, so a later
         * undo destroys the newly created module.
         */
        protected void doRedoAction() throws ExtendedActionException {
			doTriggerAction(null);
		}

		@Override
		public void IExtendedAction_setConsumable(Object creationArgs) {
			// A null argument fails with a NullPointerException while the assertion message is
			// built, because getClass() is called on it.
			Assertion.wilyAssert(creationArgs instanceof BundleCreationParameters,  Messages.getString("BundleManagerUserInterface.UnexpectedClassError_Log", creationArgs.getClass()) );
			fInputCreationParams = (BundleCreationParameters)creationArgs;
		}
		
		@Override
		public Object IExtendedAction_getProduct() { return fOutputModuleID; }

		boolean computeEnableState() {
			// only allow the creation of a new module if we are logged in!!
			return getThornhillUserInterface().getAllManagersHandle().getNexusManager().isLoggedIn();
		}
	}
	
	/**
	 * Destroys one construct by ID. Only ESEException is converted into an
	 * ExtendedActionException; other exceptions propagate unchanged.
	 */
	private class DestroyConstructAction extends ADestructiveExtendedAction {
		private static final long serialVersionUID = -6172969481261369451L;
		/**
		 * Package-private; set once by the constructor.
		 */
		AESEConstructID fConstructID;

		public DestroyConstructAction(AESEConstructID constructID) {
			super();
			
			fConstructID = constructID;
		}

		public void doTriggerAction(ActionEvent ae) throws ExtendedActionException {
			try {
				getBundleManager().destroyConstructID(fConstructID);
			} catch(ESEException esee) {
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(),
										esee);
			}
		}
	}

	/**
	 * Registers the bundle adapter factory with the platform adapter manager, so ThornhillBundle
	 * adaptation works from the point this UI is constructed.
	 */
	public BundleManagerUserInterface(IGenericServices genericServices, ThornhillUserInterface tui, BundleManager bm) {
		super(genericServices, tui, bm);
		
		IAdapterFactory adapterFactory = new BundleAdapterFactory();
		Platform.getAdapterManager().registerAdapters(adapterFactory, ThornhillBundle.class);
	}
	
	/**
	 * Casts the tracking console manager held by the superclass to BundleManager, the manager type
	 * this constructor receives.
	 */
	public BundleManager getBundleManager() { return (BundleManager)getConstructTrackingConsoleManager(); }

	@Override
    public List getContextualCommands(Component parent, IThornhillItem thornhillItem) {
		// Adds the Duplicate action after the base commands. The item is cast to ThornhillBundle,
		// so any other item type throws ClassCastException.
		List commandList = super.getContextualCommands(parent, thornhillItem);
		commandList.add(getPromptAndCloneBundleAction(parent, (ThornhillBundle)thornhillItem));
		
		return commandList;
	}
	
	/**
	 * @return Returns an action that asks for confirmation and then destroys the given bundle.
	 */
	@Override
    public IExtendedAction getConfirmAndDestroyConstructAction(Component parent, final AThornhillConstruct thornhillConstruct) {
		ThornhillBundle thornhillBundle = (ThornhillBundle)thornhillConstruct;
		IStringLocalizer local = getStringLocalizer();
		CompoundExtendedAction destroyAction = new CompoundExtendedAction( getDestroyConstructActionName(thornhillBundle) );
		// Steps run in the order they are added: a deletion-permission check on the bundle's
		// domain, the bundle's editable check added as passive, and finally the destroy itself.
		destroyAction.addExtendedAction( getEnforceDeletionPermissionsAction(thornhillBundle.getThornhillDomain().getDomain() ));
		destroyAction.addPassiveExtendedAction( thornhillBundle.getEnforceEditableAction() );
		destroyAction.addExtendedAction(new DestroyConstructAction(thornhillBundle.getConstructID()));
			
		// The prompt joins the formatted confirmation text (type name and bundle name), a
		// localized newline and the not-undoable notice.
		String prompt = local.IStringLocalizer_getFormattedLocalizedString("Confirm_Construct_Destroy_Message",
				thornhillBundle.getTypeNameSingularLocalizedString(local),
				thornhillBundle.getName())
            + local.IStringLocalizer_getLocalizedString("NewLine")
            + local.IStringLocalizer_getLocalizedString("ActionNotUndoableMessage");
			
		// default option is "no"
    	String title = local.IStringLocalizer_getLocalizedString("Confirm_Construct_Destroy_Dialog_Title");
		String yes = local.IStringLocalizer_getLocalizedString("Confirm_Yes");
		String no = local.IStringLocalizer_getLocalizedString("Confirm_No");
		// Options are ordered yes, no; options[1] is passed as the default, and destroyAction is
		// the compound the confirmation wraps.
		String[] options = new String[] { yes, no };
		
		return (IExtendedAction)new SimpleCompoundConfirmationAction(getGenericServices(),
																		 parent,
																		 prompt,
																		 title,
																		 3,
																		 null,
																		 options,
																		 options[1],
																		 destroyAction);
	}

	@Override
    public ConstructTableModel newConstructTableModelInstance(IConstructFilter constructFilter, boolean showBundle, boolean showDomain) {
		// The showBundle argument is not forwarded; false is passed in its place, while showDomain
		// is passed through.
		return new ListeningConstructTableModel( getGenericServices(), getConstructTrackingConsoleManager(), constructFilter, false, showDomain);
	}
	
	@Override
    public AEditorPanel getEditorPanel(IThornhillItem item) {
		// The item is cast to ThornhillBundle; the panel also receives the top-level Thornhill UI.
		return new BundleEditorPanel( getGenericServices(), (ThornhillBundle)item, getThornhillUserInterface() );
	}
	
	/**
	 * A fresh instance is returned on every call, so each compound action keeps its own parameters
	 * and product.
	 */
	private IExtendedAction getNewBundleAction() { return new NewBundleAction();  }

	@Override
    public IExtendedAction getPromptAndCreateNewConstructAction(Component parent, ItemType itemType) {
		// The same localized new-action name serves as both the action name and the dialog title.
		return getPromptAndCreateNewConstructAction(parent, itemType, getNewActionLocalizedName(itemType), getNewActionLocalizedName(itemType));
	}

    /**
     * Builds the action that prompts for the new bundle's parameters, starting from default values,
     * and then creates the bundle.
     * 
     * @param parent
     * @param itemType
     * @param actionName
     * @param dialogTitle
     * @return the action that prompts for and creates a new bundle.
     */    
	public IExtendedAction getPromptAndCreateNewConstructAction(Component parent, ItemType itemType,
			final String actionName, final String dialogTitle) {
		BundleCreationParameters initialCreationParams;
		// The defaults are computed once, when the action is built, and the same parameter object
		// is handed to every dialog this action opens.
		initialCreationParams = getBundleManager().getInitialNewBundleCreationParams(
											actionName,
										    1,
                                            getStringLocalizer().IStringLocalizer_getLocalizedString("New_Bundle_Default_Jar_Name"),
										    null,
										    null);
		return getPromptAndCreateAction(parent, itemType, actionName, initialCreationParams, dialogTitle);
	}

    /**
     * This is the implementation of "Duplicate" from the right click menu on a bundle.
     *
     * This method is nearly identical to getPromptAndCreateNewConstructAction except that
     * it pre-populates the BundleCreationModalDialog with the values found in the bundle
     * parameter of this method, rather than using default values.
     *
	 * @return Returns the action that asks for the cloned bundle name and then clones the given bundle
	 */
	public IExtendedAction getPromptAndCloneBundleAction(final Component parent, final ThornhillBundle bundle) {
		// Limits the bundle name to 35 characters, marked with the localized truncation marker, so
		// a long name does not stretch the menu label.
		String truncatedBundleName = bundle.getTruncatedName(35,
                getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
		final String actionName = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Copy_Construct_Action_Name",
																			 bundle.getTypeNameSingularLocalizationKey(), true,
																			 truncatedBundleName, false );
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		action.addExtendedAction(getEnforceCreationPermissionsAction());
		
		// The dialog is built only when the dialog step runs, and the clone parameters are read
		// from the bundle manager at that moment rather than when the menu is built.
		IObjectFactory dialogInstantiator = new IObjectFactory() {
			@Override
			public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
				return new BundleCreationModalDialog(getGenericServices(),
						parent,
						actionName,
						getBundleManager().getInitialCloneBundleCreationParameters(bundle),
						getBundleManager().getNexusManager(),
						getBundleManager().getDomainManager());
			}
		};
		action.addExtendedAction( new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator) );

		// The bundle's own clone-on-server action takes the place that NewBundleAction holds in
		// the create flow.
		action.addExtendedAction(bundle.getCloneOnServerAction());
		
		return (IExtendedAction)action;
	}

	/**
	 * Builds the create flow: a creation-permission check, then the dialog that produces
	 * BundleCreationParameters from initialCreationParams, then NewBundleAction.
	 */
	public IExtendedAction getPromptAndCreateAction(final Component parent, ItemType ItemType,
			final String actionName,
			final BundleCreationParameters initialCreationParams, String dialogTitle) {
		CompoundExtendedAction action = new CompoundExtendedAction( actionName );

		action.addExtendedAction(getEnforceCreationPermissionsAction());

		IObjectFactory dialogInstantiator = new IObjectFactory() {
			@Override
			public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
				return new BundleCreationModalDialog(getGenericServices(),
						parent,
						actionName,
						initialCreationParams,
						getBundleManager().getNexusManager(),
						getBundleManager().getDomainManager());
			}
		};
		action.addExtendedAction( new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator) );

		// NewBundleAction asserts that what it consumes is a BundleCreationParameters, which the
		// preceding dialog step is expected to produce.
		action.addExtendedAction(getNewBundleAction());
		
		return (IExtendedAction)action;}
	
}
