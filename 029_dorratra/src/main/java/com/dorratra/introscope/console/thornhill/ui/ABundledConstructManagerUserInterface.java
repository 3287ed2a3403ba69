package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.ARemoteCommandObserver;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructCloneCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructPartialCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructWrappingCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.util.BundledConstructCreationModalDialog;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

/**
 * Abstract UI Parent class for all plugins of the thornhill infrastructure
 * that are responsible for interacting with thornhill bundled constructs.
 * Provides actions to create, clone and wrap bundled constructs through
 * the supplied <tt>ABundledConstructTrackingConsoleManager</tt>.
 * 
 */
public abstract class ABundledConstructManagerUserInterface extends
		AConstructManagerUserInterface
{

	/**
	 * Creates a new ABundledConstructManagerUserInterface.
	 * 
	 * @param genericServices
	 *            user-interface services that the user interface will use to
	 *            get localized strings, icons, and other useful objects.
	 * @param thornhillUI
	 *            the Thornhill user interface.
	 * @param constructManager
	 *            The <tt>
	 * ABundledConstructTrackingConsoleManager</tt> that
	 *            this is a thin UI layer for.
	 */
	protected ABundledConstructManagerUserInterface(
			IGenericServices genericServices,
			ThornhillUserInterface thornhillUI,
			ABundledConstructTrackingConsoleManager constructManager)
	{
		super(genericServices, thornhillUI, constructManager);
	}

	public IExtendedAction getPromptAndCreateNewConstructAction(
			JFrame hostingFrame, ItemType itemType,
			ARemoteCommandObserver observer)
	{

		String actionName = getNewActionLocalizedName(itemType);
		// The dialog title is the same string as the action name.
		String dialogTitle = actionName;

		return getPromptAndCreateNewConstructAction(hostingFrame, itemType, actionName, dialogTitle, observer);
	}

	public IExtendedAction getPromptAndCreateNewConstructAction(
			JFrame hostingFrame, ARemoteCommandObserver observer)
	{
		// The manager's primary item type is used as the default.
		return getPromptAndCreateNewConstructAction(hostingFrame, getBundledConstructTrackingConsoleManager().getPrimaryItemType(), observer);
	}

	public IExtendedAction getPromptAndCreateNewConstructAction(
			Component parentComponent, ItemType itemType, String actionName,
			String dialogTitle, ARemoteCommandObserver observer)
	{
		ABundledConstructTrackingConsoleManager mgr = getBundledConstructTrackingConsoleManager();
		try
		{
			BundledConstructSimpleCreationParameters initialCreationParams = mgr.getInitialSimpleCreationParams(
					itemType,
					actionName,
					1);

			return getPromptAndCreateAction(parentComponent,
					actionName, initialCreationParams, dialogTitle, observer);

		}
		catch (UnknownItemTypeException e)
		{
			// The helper reports the error to the user and returns the error instead of throwing
			// it. The throw here ends the method on that path.
			throw reportAndThrowUnknownItemTypeException(parentComponent, e);
		}
	}

	/**
	 * The name says it throws, but the error is only returned, so callers must throw it
	 * themselves.
	 */
	protected UnexpectedExceptionError reportAndThrowUnknownItemTypeException(
			Component parentComponent, UnknownItemTypeException e)
	{
		getThornhillUserInterface()
				.reportError(getGenericServices(), parentComponent,
						e.getLocalizedMessage());
		return new UnexpectedExceptionError(e);
	}

	public ABundledConstructTrackingConsoleManager getBundledConstructTrackingConsoleManager()
	{
		// The cast holds because the constructor accepts only an
		// ABundledConstructTrackingConsoleManager.
		return ((ABundledConstructTrackingConsoleManager) getConstructTrackingConsoleManager());
	}

	public ConstructTableModel newConstructTableModelInstance(
			IConstructFilter constructFilter, boolean showBundle,
			boolean showDomain)
	{
		return new ListeningConstructTableModel(getGenericServices(), getConstructTrackingConsoleManager(), constructFilter,
				showBundle, showDomain);
	}

	public IExtendedAction getPromptAndCreateNewConstructAction(
			Component parentComponent, ItemType itemType)
	{
		return getPromptAndCreateNewConstructAction(parentComponent, itemType,
				getNewActionLocalizedName(itemType), getNewActionLocalizedName(itemType));
	}

	public IExtendedAction getPromptAndCreateNewConstructAction(
			Component parentComponent, ItemType itemType, String actionName,
			String dialogTitle)
	{
		try
		{
			BundledConstructSimpleCreationParameters initialCreationParams = getBundledConstructTrackingConsoleManager()
					.getInitialSimpleCreationParams(itemType, actionName);
			return getPromptAndCreateAction(parentComponent,
					itemType, actionName, initialCreationParams, dialogTitle);
		}
		catch (UnknownItemTypeException e)
		{
			throw reportAndThrowUnknownItemTypeException(parentComponent, e);
		}
	}

	public IExtendedAction getPromptAndCloneConstructAction(
			Component parentComponent, AThornhillConstruct construct)
	{
		// This cast requires a bundled construct and throws ClassCastException for any other
		// construct.
		AThornhillBundledConstruct bundledConstruct = (AThornhillBundledConstruct) construct;
		BundledConstructCloneCreationParameters initialCreationParams = bundledConstruct
				.getCloneCreationParameters();
		IStringLocalizer local = getStringLocalizer();

		// The name is cut at 35 characters with the localized truncation marker, which keeps the
		// action name short.
		String truncatedConstructName = construct.getTruncatedName(35, getStringLocalizer()
				.IStringLocalizer_getLocalizedString("TruncationMarker"));
		String actionName = local
				.IStringLocalizer_getFormattedLocalizedString("Copy_Construct_Action_Name",
						construct.getTypeNameSingularLocalizedString(local), truncatedConstructName);
		String dialogTitle = local
				.IStringLocalizer_getLocalizedString("Copy_Construct_Dialog_Title");

		IExtendedAction action = 
				getPromptAndCreateAction(parentComponent,
						construct.getType(), actionName,
						initialCreationParams, dialogTitle);
		// An invalid construct still gets an action, but it is disabled.
		action.setEnabled(construct.isValid());
		return action;
	}
	
	public IExtendedAction getPromptAndCloneConstructAction(
			Component parentComponent, AThornhillConstruct construct, String initialName, int creationFlags)
	{
		AThornhillBundledConstruct bundledConstruct = (AThornhillBundledConstruct) construct;
		BundledConstructCloneCreationParameters initialCreationParams = bundledConstruct
				.getCloneCreationParameters(initialName, creationFlags);
		IStringLocalizer local = getStringLocalizer();

		String truncatedConstructName = construct.getTruncatedName(35, getStringLocalizer()
				.IStringLocalizer_getLocalizedString("TruncationMarker"));
		String actionName = local
				.IStringLocalizer_getFormattedLocalizedString("Copy_Construct_Action_Name",
						construct.getTypeNameSingularLocalizedString(local), truncatedConstructName);
		String dialogTitle = local
				.IStringLocalizer_getLocalizedString("Copy_Construct_Dialog_Title");
		IExtendedAction action = 
				getPromptAndCreateAction(parentComponent, 
						construct.getType(), actionName,
						initialCreationParams, dialogTitle);
		
		action.setEnabled(construct.isValid());
		return action;
	}

	public IExtendedAction getPromptAndCreateWrappingConstructAction(
			ItemType itemType, Component parentComponent, String actionName,
			IThornhillItem constructToWrap, IDomain constructToWrapDomain,
			String dialogTitle)
	{
		return getPromptAndCreateWrappingConstructAction(itemType,
				parentComponent, actionName, constructToWrap,
				constructToWrapDomain, dialogTitle, null);
	}

	/**
	 * Creates an action that prompts for and creates a construct wrapping
	 * another item.
	 * 
	 * @param itemType
	 *            The ItemType of the construct to create.
	 * @param parentComponent
	 *            The parent component for the prompt dialog.
	 * @param actionName
	 *            The name to associate with the action
	 * @param constructToWrap
	 *            The IThornhillItem to wrap.
	 * @param constructToWrapDomain
	 *            The domain of the IThornhillItem to wrap, checked for
	 *            creation permissions.
	 * @param dialogTitle
	 *            The title of the associated prompt dialog.
	 * @param customConstructName
	 *            A custom name for the new construct. If null, the name from
	 *            the initial creation parameters is kept.
	 * @return An action that prompts for and creates a construct wrapping
	 *         the given item.
	 */
	public IExtendedAction getPromptAndCreateWrappingConstructAction(
			ItemType itemType, Component parentComponent, String actionName,
			IThornhillItem constructToWrap, IDomain constructToWrapDomain,
			String dialogTitle, String customConstructName)
	{
		// The permission check against the wrapped item's domain comes first. The nested
		// prompt-and-create action adds its own permission check without a domain.
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		//Do logic if subject contextual domain cannot be modified
		action.addExtendedAction(getEnforceCreationPermissionsAction(constructToWrapDomain));

		try
		{
			BundledConstructWrappingCreationParameters initialCreationParams = getBundledConstructTrackingConsoleManager()
					.getInitialWrappingCreationParams(itemType, constructToWrap);
			// When customConstructName is null, the name from the initial wrapping parameters is
			// kept.
			if(customConstructName != null)
			{
				initialCreationParams.setName(customConstructName);
			}
			
			action.addExtendedAction(
					getPromptAndCreateAction(parentComponent,
							itemType, actionName,
							initialCreationParams, dialogTitle));
			// Enablement follows the validity of the wrapped item, not the new construct.
			action.setEnabled(constructToWrap.isValid());
			return action;
		}
		catch (UnknownItemTypeException e)
		{
			throw reportAndThrowUnknownItemTypeException(parentComponent, e);
		}
	}

	/**
	 * Consumes partial creation parameters and produces a copy of them
	 * with the construct marked as initially inactive.
	 */
	private class EnforceConstructInitiallyInactiveAction extends
			AOneWayExtendedAction
	{

		private static final long serialVersionUID = -7760247111867790132L;

		/* Input variables */

		/**
		 * Partial creation parameters consumed by this action
		 */
		private BundledConstructPartialCreationParameters fInputPartialCreationParams;

		/* Output variables */

		/**
		 * Partial creation parameters produced by this action
		 */
		private BundledConstructPartialCreationParameters fOutputPartialCreationParams;

		public EnforceConstructInitiallyInactiveAction()
		{
			super("EnforceInitiallyInactiveAction");
			setIsProducer(true);
			setIsConsumer(true);
		}

		public void doTriggerAction(ActionEvent actionEvent)
				throws ExtendedActionException
		{
			// setConsumable must have been called before the action is triggered. With assertions
			// disabled, a missing input fails inside the try block and is converted by the catch
			// block.
			assert fInputPartialCreationParams != null;

			// Only the initially-active flag is changed to false. Name, flags, bundle, item type
			// and contained construct ID are copied unchanged.
			try
			{
				/*
				 * Copy the input parameters, marking the construct as
				 * initially inactive
				 */
				fOutputPartialCreationParams = new BundledConstructPartialCreationParameters(
						fInputPartialCreationParams.getName(), false,
						fInputPartialCreationParams.getCreationFlags(),
						fInputPartialCreationParams.getThornhillBundle(),
						fInputPartialCreationParams.getItemType(),
						fInputPartialCreationParams.getContainedConstructID());
			}
			catch (Exception e)
			{
				throwExtendedActionExceptionFromGenericException(
						ABundledConstructManagerUserInterface.this.getStringLocalizer(), e);
			}
		}

		public void IExtendedAction_setConsumable(Object creationArgs)
		{
			// With assertions disabled, a wrong argument type surfaces as a ClassCastException on
			// the cast below.
			assert (creationArgs instanceof BundledConstructPartialCreationParameters);
			fInputPartialCreationParams = (BundledConstructPartialCreationParameters) creationArgs;
		}

		public Object IExtendedAction_getProduct()
		{
			// This stays null until doTriggerAction succeeds.
			return fOutputPartialCreationParams;
		}
	}

	public IExtendedAction getEnforceConstructInitiallyInactiveAction()
	{
		return new EnforceConstructInitiallyInactiveAction();
	}

	public IExtendedAction getPromptAndCreateAction(Component parentComponent,
			ItemType itemType, String actionName, ABundledConstructCreationParameters initialCreationParams, String dialogTitle)
	{
		// The steps run in this order: the permission check, then the modal dialog that produces
		// the creation parameters, then the manager's creation action. The dialog's output feeds
		// the creation step, so reordering them breaks creation.
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		/* Do logic if user does not have permission to create name of construct */
		action.addExtendedAction(getEnforceCreationPermissionsAction());

		/* Get the bundled construct creation modal dialog action */
		IObjectFactory dialogInstantiator = BundledConstructCreationModalDialog
				.getBundledConstructCreationModalDialogInstantiator(
						getGenericServices(),
						getThornhillUserInterface(),
						parentComponent,
						dialogTitle,
						initialCreationParams);

		action.addExtendedAction(new ProducingModalDialogAction(
				getStringLocalizer(), dialogInstantiator));

		action.addExtendedAction(getBundledConstructTrackingConsoleManager()
				.getNewBundledConstructAction(itemType));

		return action;

	}
	
	/**
	 * Unlike the item-type variant, the creation step here is built from the observer.
	 */
	public IExtendedAction getPromptAndCreateAction(Component parentComponent,
			String actionName, ABundledConstructCreationParameters initialCreationParams, String dialogTitle, 
			ARemoteCommandObserver observer)
	{
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		/* Do logic if user does not have permission to create name of construct */
		action.addExtendedAction(getEnforceCreationPermissionsAction());

		/* Get the bundled construct creation modal dialog action */
		IObjectFactory dialogInstantiator = BundledConstructCreationModalDialog
				.getBundledConstructCreationModalDialogInstantiator(
						getGenericServices(),
						getThornhillUserInterface(),
						parentComponent,
						dialogTitle,
						initialCreationParams);

		action.addExtendedAction(new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator));

		action.addExtendedAction(getBundledConstructTrackingConsoleManager().getNewBundledConstructAction(observer));

		return action;

	}
	
	public IExtendedAction getPromptAndCreateAction(Component parentComponent,
			ItemType itemType, String actionName, String dialogTitle)
	{
		CompoundExtendedAction action = new CompoundExtendedAction(actionName);

		/* Do logic if user does not have permission to create name of construct */
		action.addExtendedAction(getEnforceCreationPermissionsAction());

		/* Get the bundled construct creation modal dialog action */
		IObjectFactory dialogInstantiator = BundledConstructCreationModalDialog
				.getBundledConstructCreationModalDialogInstantiator(
						getGenericServices(),
						getThornhillUserInterface(),
						parentComponent,
						dialogTitle);

		action.addExtendedAction(new ProducingModalDialogAction(
				getStringLocalizer(), dialogInstantiator, true));

		action.addExtendedAction(getBundledConstructTrackingConsoleManager()
				.getNewBundledConstructAction(itemType));

		return action;

	}
	
	/**
	 * Get the list of available commands for the selected item in table.
	 * 
	 * @param parentComponent
	 *            the parent UI component
	 * @param item
	 *            the selected item in the table
	 * @return the list
	 */
	public List getContextualCommands(Component parentComponent,
			IThornhillItem item)
	{
		// The clone action is appended to the list from super. The item must be an
		// AThornhillBundledConstruct, because the clone path casts it to that type.
		List arrayList = super.getContextualCommands(parentComponent, item);
		IExtendedAction cloneAction = getPromptAndCloneConstructAction(
				parentComponent, (AThornhillConstruct) item);
		arrayList.add(cloneAction);
		return arrayList;
	}
}
