/*
 * Base for console managers that track constructs kept inside bundles. It adds bundle-aware
 * lookups and a creation pipeline on top of the construct tracking inherited from
 * AConstructTrackingConsoleManager. Lookups scan every tracked bundled construct and compare its
 * name, type and bundle name; module names are first resolved to bundles through the BundleManager
 * given at construction. Creation goes through parameter objects: getInitial...CreationParams
 * builds them with a descriptor factory that subclasses choose per item type, and
 * createGenericConstructID turns them into a server construct and returns partial creation
 * parameters. The inner actions wrap these steps as consumer/producer actions, so they can be
 * joined into compound, undoable actions, and one asynchronous variant reports to an observer.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEContainedConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * D is the descriptor type built from the creation parameters handled here; each subclass must
 * supply getBundledDescriptorFactory for the item types it supports.
 */
public abstract class ABundledConstructTrackingConsoleManager<D extends IBundledDescriptor> extends AConstructTrackingConsoleManager<D>
{
	/**
	 * Resolves module names to ThornhillBundle objects for the string-based lookups; set once in
	 * the constructor.
	 */
	private BundleManager fBundleManager;
	
	/**
	 * Middle step of the deep-clone chain: it consumes the partial parameters produced when a
	 * construct is created, and produces deep-clone creation parameters that pair them with the
	 * descriptor to clone and the factory for that descriptor's type.
	 */
	private class CreateDeepCloneParamsFromPartialParamsAction extends ATwoWayExtendedAction<BundledConstructPartialCreationParameters,BundledConstructDeepCloneCreationParameters>
	{
		private static final long serialVersionUID = 576067726051490528L;
		
		private BundledConstructPartialCreationParameters fInputPartialCreationParams;
		private BundledConstructDeepCloneCreationParameters fOutputWrappingCreationParams;
		private D fDescriptorToClone;
		
		public CreateDeepCloneParamsFromPartialParamsAction(D descriptorToClone)
		{
			super();
			fDescriptorToClone = descriptorToClone;
			// Being both consumer and producer lets it sit between two other actions in a compound
			// action.
			setIsConsumer(true);
			setIsProducer(true);
		}
		
		/**
		 * @see com.dorratra.ui.action.ATwoWayExtendedAction#doTriggerAction(java.awt.event.ActionEvent)
		 */
		protected void doTriggerAction(ActionEvent actionEvent)
		{
			// IExtendedAction_setConsumable must have been called first with the previous action's
			// product.
			assert fInputPartialCreationParams != null;
			
			// The factory is looked up by the type of the descriptor being cloned, not by the
			// chain's item type; an unsupported type surfaces as UnexpectedExceptionError through
			// the safe lookup.
			fOutputWrappingCreationParams = 
				new BundledConstructDeepCloneCreationParameters<D>(fInputPartialCreationParams,fDescriptorToClone,getBundledDescriptorFactorySafe(fDescriptorToClone.getType()));
		}

		/**
		 * @see com.dorratra.ui.action.ATwoWayExtendedAction#doUndoAction()
		 */
		protected void doUndoAction()
		{
		}

		public void IExtendedAction_setConsumable(BundledConstructPartialCreationParameters consumable)
		{
			fInputPartialCreationParams = consumable;
		}

		public BundledConstructDeepCloneCreationParameters IExtendedAction_getProduct()
		{
			return fOutputWrappingCreationParams;
		}

	}
	
	/**
	 * Zero-length typed array passed to getAllThornhillGizmos, so the result can have runtime type
	 * AThornhillBundledConstruct[] and the cast in getAllThornhillBundledConstructs succeeds; one
	 * instance is shared because an empty array cannot be changed.
	 */
	private static final AThornhillBundledConstruct[] kEmptyThornhillBundledConstructArray = new AThornhillBundledConstruct[0];
	
	/**
	 * Passes the tracking settings to the superclass unchanged and keeps the bundle manager; T
	 * only ties eventListenerClass to an EventListener subtype.
	 */
	protected <T extends EventListener> ABundledConstructTrackingConsoleManager(
		ThornhillConsole console,
		String gizmoNamePlural,
		EventPumpManager eventPumpManager,
		int eventClassID,
		Class<T> eventListenerClass,
        String[] localizedPrimaryTypeNamesKeys, 
        ItemType primaryItemType,
        BundleManager bundleManager)
	{
		super(console, gizmoNamePlural, eventPumpManager,eventClassID, eventListenerClass,localizedPrimaryTypeNamesKeys, primaryItemType);
		
		fBundleManager = bundleManager;
	}
	
	public BundleManager getBundleManager()
	{
		return fBundleManager;
	}
	
	/**
	 * Subclasses map each item type they support to its descriptor factory and throw
	 * UnknownItemTypeException for any other type.
	 */
	public abstract IBundledDescriptorFactory getBundledDescriptorFactory(ItemType itemType) throws UnknownItemTypeException;
	/**
	 * For callers that already know the item type is supported: the checked
	 * UnknownItemTypeException is rethrown as the unchecked UnexpectedExceptionError.
	 */
	public final IBundledDescriptorFactory getBundledDescriptorFactorySafe(ItemType itemType)
	{
		try
		{
			return getBundledDescriptorFactory(itemType);
		}
		catch (UnknownItemTypeException e)
		{
			throw new UnexpectedExceptionError(e);
		}
	}
	
	/**
	 * By default the clone source is ignored and the factory depends only on the item type; an
	 * unsupported type here already becomes UnexpectedExceptionError through the safe lookup.
	 * Subclasses may override this to choose a factory from the source.
	 */
	public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType itemType, IBundledDescriptor cloneSource) throws UnknownItemTypeException
	{
		return getBundledDescriptorFactorySafe(itemType);
	}
	/**
	 * Same conversion as the one-argument safe variant, but it goes through the overridable
	 * two-argument lookup.
	 */
	public final IBundledDescriptorFactory getBundledDescriptorFactorySafe(ItemType itemType, IBundledDescriptor cloneSource)
	{
		try
		{
			return getBundledDescriptorFactory(itemType, cloneSource);
		}
		catch (UnknownItemTypeException e)
		{
			throw new UnexpectedExceptionError(e);
		}
	}
    
    /**
     * Initial activation used by both getInitial...CreationParams methods; false unless a subclass
     * overrides it.
     */
    public boolean getDefaultInitialActivationState()
    {
       return false;
    }
    
	public boolean isVisibleInManagementModuleEditor()
	{
		return true;
	}
	
	/**
	 * An unsupported item type is reported as ESEDescriptorException carrying the same localizable
	 * message, so callers deal with a single descriptor error type.
	 */
	public IBundledDescriptor getGenericNewBundledDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ItemType itemType) throws	BadlyFormedNameException, ESEDescriptorException
	{
		try
		{
			return getBundledDescriptorFactory(itemType).createDescriptor(bootstrapDescriptor);
		}
		catch (UnknownItemTypeException e)
		{
			throw new ESEDescriptorException(e, e.ILocalizableException_getLocalizableMessage());
		}
	}
	
	/**
	 * Static form for callers that already hold a factory; the body does not use the type
	 * parameter D.
	 */
	public static <D extends AESEDescriptor> IBundledDescriptor getGenericNewBundledDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, IBundledDescriptorFactory descriptorFactory) throws	BadlyFormedNameException, ESEDescriptorException
	{
		return descriptorFactory.createDescriptor(bootstrapDescriptor);
	}
	
	/**
	 * Resolves the module name through the bundle manager, then delegates to the bundle overload,
	 * which asserts that the bundle is not null.
	 */
	public AThornhillBundledConstruct getBundledConstructByNameAndModule(String name, String moduleName) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(name != null);
		Assertion.wilyAssert(moduleName != null);
		
		ThornhillBundle bundle = fBundleManager.findBundle(moduleName);
		
		return getBundledConstructByNameAndModule(name, bundle);
	}
	
	public Object[] getBundledConstructsByModuleAndType(String moduleName, ItemType type) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(moduleName != null);
		Assertion.wilyAssert(type != null);
		
		ThornhillBundle bundle = fBundleManager.findBundle(moduleName);
		
		// A missing module gives null here, while an existing module with no matching constructs
		// gives an empty array from the overload.
		if (bundle == null)
		{
			// no such bundle
			return null;
		}
		
		return getBundledConstructsByModuleAndType(bundle, type);
	}	
	
	public AThornhillBundledConstruct[] getAllThornhillBundledConstructs()
	{
		return (AThornhillBundledConstruct[])getAllThornhillGizmos(kEmptyThornhillBundledConstructArray);
	} 

	/**
	 * Linear scan over all tracked bundled constructs that returns the first whose name and bundle
	 * name both equal the arguments (String.equals, so case-sensitive), or null when none match.
	 * If a construct's bundle cannot be found, getThornhillBundle throws
	 * ConstructNotFoundException, which ends the scan and propagates.
	 */
	public AThornhillBundledConstruct getBundledConstructByNameAndModule(String name, ThornhillBundle module) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(name != null);
		Assertion.wilyAssert(module != null);
		
		for (AThornhillBundledConstruct construct : getAllThornhillBundledConstructs())
		{
			// Bundles are compared by name, so a different ThornhillBundle instance with the same
			// name still matches.
			String bundleName = construct.getThornhillBundle().getName();
			
			if (construct.getName().equals(name) && module.getName().equals(bundleName))
			{
				return construct;
			}
		}
		
		return null;
	}
	
	/**
	 * Collects every construct in the given bundle whose type equals the requested type. For
	 * example, two constructs of type T and one of type U in bundle M give a two-element array for
	 * (M, T). The result comes from List.toArray, so it is an Object[] and callers must cast each
	 * element.
	 */
	public Object[] getBundledConstructsByModuleAndType(ThornhillBundle module, ItemType type) throws ConstructNotFoundException
	{
		Assertion.wilyAssert(module != null);
		Assertion.wilyAssert(type != null);
		
		List<AThornhillBundledConstruct> constructs = new ArrayList<AThornhillBundledConstruct>();
		
		for (AThornhillBundledConstruct construct : getAllThornhillBundledConstructs())
		{
			String bundleName = construct.getThornhillBundle().getName();
			
			if (module.getName().equals(bundleName) && construct.getType().equals(type))
			{
				constructs.add(construct);
			}
		}
		
		return constructs.toArray();
	}
	
	
	
	/**
	 * The item type argument is not used; creation depends only on the parameters.
	 */
	public BundledConstructPartialCreationParameters createGenericConstructID(ABundledConstructCreationParameters creationParams, ItemType itemType)
		throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException, ESEPermissionException
	{
		return createGenericConstructID(creationParams);
	}
	
	/**
	 * Builds the concrete descriptor from the parameters, creates the construct on the server with
	 * the parameters' creation flags, and returns partial parameters that hold the original
	 * parameters, the new construct and its ID. Descriptor and server exceptions propagate
	 * unchanged. The ID is cast to AESEContainedConstructID, so a construct with another kind of
	 * ID causes ClassCastException.
	 */
	public BundledConstructPartialCreationParameters createGenericConstructID(ABundledConstructCreationParameters<D> creationParams)
		throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException, ESEPermissionException
	{
		AThornhillConstruct construct = createRemoteConstructOnServer(creationParams.IConstructCreationParameters_getConcreteDescriptor(), creationParams.IConstructCreationParameters_getCreationFlags());
		
		
		return new BundledConstructPartialCreationParameters(creationParams,(AESEContainedConstructID)construct.getConstructID() , construct);
	}
	
	/**
	 * This will return a successfully created description 
	 * from a "live" construct
	 */
	public BundledConstructWrappingCreationParameters getInitialWrappingCreationParams(ItemType itemType, IThornhillItem itemToWrap) throws UnknownItemTypeException
	{
		//
		// construct the generic properties
		//
		AThornhillBundledConstruct constructToWrap = (AThornhillBundledConstruct)itemToWrap;
		 
		// itemToWrap must be an AThornhillBundledConstruct, or the cast above throws
		// ClassCastException; the name comes from the live construct and the activation state from
		// the manager default.
		String name = constructToWrap.getName();
		boolean initiallyActive = getDefaultInitialActivationState();
		// Creation flags are fixed at 1, the same value the two-argument
		// getInitialSimpleCreationParams passes.
		int flags = 1;
		// The existing construct's ID is carried into the parameters, so they refer to the
		// construct being wrapped.
		AESEConstructID rConstructToWrap = constructToWrap.getConstructID();
		
		ThornhillBundle bundle = null;
		try
		{
			// If the construct's bundle cannot be found, the parameters are built with a null
			// bundle instead of failing.
			bundle = constructToWrap.getThornhillBundle();
		}
		catch (ConstructNotFoundException e)
		{
			//
			// not expected to happen with an active itemToWrap
			//
			bundle = null;
		}

		//
		// construct the itemType and descriptorFactory specific properties
		//
		
		
		return new BundledConstructWrappingCreationParameters<D>(
			name, 
			initiallyActive,
			flags,
			bundle,
			itemType, 
			(IBundledDescriptorFactory<D>)getBundledDescriptorFactory(itemType),
			rConstructToWrap);
	}

	public BundledConstructSimpleCreationParameters getInitialSimpleCreationParams(ItemType itemType, String intitialName) throws UnknownItemTypeException
	{
		return getInitialSimpleCreationParams(itemType, intitialName, 1);
	}

	/**
	 * Uses the manager's primary item type; an unsupported primary type is treated as an internal
	 * error and rethrown as UnexpectedExceptionError.
	 */
	public BundledConstructSimpleCreationParameters getInitialSimpleCreationParams(String intitialName)
	{
		try
		{
			return getInitialSimpleCreationParams(getPrimaryItemType(), intitialName, 1);
		}
		catch (UnknownItemTypeException e)
		{
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * Builds parameters for a new construct with no bundle and the manager's default activation
	 * state; the factory lookup is the only step that can throw.
	 */
	public BundledConstructSimpleCreationParameters getInitialSimpleCreationParams(ItemType itemType, String intitialName, int creationFlags) throws UnknownItemTypeException
	{
		//
		// construct the generic properties
		//
		boolean initiallyActive = getDefaultInitialActivationState();
		ThornhillBundle bundle = null;

		//
		// construct the itemType and descriptorFactory specific properties
		//
		return new BundledConstructSimpleCreationParameters(
			intitialName, 
			initiallyActive,
			creationFlags,
			bundle,
			itemType, 
			getBundledDescriptorFactory(itemType));
	}
	
	/**
	 * Chains two actions in order. The first turns the partial parameters it consumes into
	 * wrapping parameters for itemType; the second creates a construct from those and produces new
	 * partial parameters. The compound therefore consumes partial parameters, such as the product
	 * of an earlier NewBundledConstructAction.
	 */
	public IExtendedAction getCreateWrappingConstructFromPartialCreationParametersAction(ItemType itemType)
	{
		CompoundExtendedAction createWrappingAction = new CompoundExtendedAction();

		createWrappingAction.addExtendedAction(getCreateWrappingCreationParametersFromPartialCreationParametersAction(itemType));
		createWrappingAction.addExtendedAction(getNewBundledConstructAction(itemType));
		
		return createWrappingAction;
	}

	private IExtendedAction getCreateWrappingCreationParametersFromPartialCreationParametersAction(ItemType itemType)
	{
		return new CreateWrappingParamsFromPartialParamsAction(itemType);
	}
	
	/**
	 * Same two-step chain as the wrapping variant, except that the first step builds deep-clone
	 * parameters around descriptorToClone.
	 */
	public IExtendedAction getCreateDeepClonedConstructFromPartialCreationParametersAction(D descriptorToClone, ItemType itemType)
	{
		CompoundExtendedAction createDeepClonedAction = new CompoundExtendedAction();

		createDeepClonedAction.addExtendedAction(getCreateDeepCloneCreationParametersFromPartialCreationParametersAction(descriptorToClone));
		createDeepClonedAction.addExtendedAction(getNewBundledConstructAction(itemType));
		
		return createDeepClonedAction;
	}

	private IExtendedAction getCreateDeepCloneCreationParametersFromPartialCreationParametersAction(D descriptorToCopy)
	{
		return new CreateDeepCloneParamsFromPartialParamsAction(descriptorToCopy);
	}
	
	/**
	 * Synchronous creation step that records, and produces, the partial parameters of the
	 * construct it creates for itemType.
	 */
	public IExtendedAction getNewBundledConstructAction(ItemType itemType)
	{
		return new NewBundledConstructAction(itemType);
	}

	/**
	 * Asynchronous variant: the result and any failure go to the callback instead of being
	 * produced, and creation always uses the primary item type.
	 */
	public IExtendedAction getNewBundledConstructAction(ARemoteCommandObserver callback)
	{
		return new NewAsyncBundledConstructAction(callback);
	}
	
	/**
	 * Middle step of the wrapping chain; because it uses raw types, the consumable is cast when it
	 * is set.
	 */
	private class CreateWrappingParamsFromPartialParamsAction extends ATwoWayExtendedAction
	{
		private static final long serialVersionUID = 4217721150482189826L;
		private ItemType fItemType;
		private BundledConstructPartialCreationParameters fInputPartialCreationParams;
		private BundledConstructWrappingCreationParameters fOutputWrappingCreationParams;

		public CreateWrappingParamsFromPartialParamsAction(ItemType itemType)
		{
			super();
			setIsConsumer(true);
			setIsProducer(true);
			fItemType = itemType;
		}
		
		/**
		 * @see com.dorratra.ui.action.ATwoWayExtendedAction#doTriggerAction(java.awt.event.ActionEvent)
		 */
		public void doTriggerAction(ActionEvent actionEvent)
		{
			// setConsumable must have been called with partial parameters first.
			assert fInputPartialCreationParams != null;
			
			try
			{
				// On UnknownItemTypeException the error is reported to module feedback, with the
				// full exception at verbose level, and is not thrown; the product keeps its
				// previous value, which is null if no earlier trigger succeeded.
				fOutputWrappingCreationParams =  new BundledConstructWrappingCreationParameters(
						fInputPartialCreationParams, getBundledDescriptorFactory(fItemType));
			}
			catch (UnknownItemTypeException e)
			{
				/*
				 * hmmm, this is of course pretty wierd behavior. 
				 * I think the reasonable thing to do here is to log many expectedExceptions 
				 * and return null, or to log one expectedException and throw.
				 */
				getModuleFeedback().error(e.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
				getModuleFeedback().verbose(e);
			}
		}

		/**
		 * @see com.dorratra.ui.action.ATwoWayExtendedAction#doUndoAction()
		 */
		public void doUndoAction()
		{
		}

		public void IExtendedAction_setConsumable(Object consumable)
		{
			// A consumable that is not BundledConstructPartialCreationParameters fails here with
			// ClassCastException.
			fInputPartialCreationParams = (BundledConstructPartialCreationParameters)consumable;
		}

		public Object IExtendedAction_getProduct()
		{
			return fOutputWrappingCreationParams;
		}

	}
	
	/**
	 * Consumes creation parameters but produces nothing; the outcome reaches the
	 * ARemoteCommandObserver instead.
	 */
	private class NewAsyncBundledConstructAction extends ATwoWayExtendedAction
	{
		private static final long serialVersionUID = -4161684654964559578L;
		
		private ABundledConstructCreationParameters fInputCreationParams;
		private BundledConstructPartialCreationParameters fOutputPartialCreationParams;
		private ARemoteCommandObserver fObserverAction;

		public NewAsyncBundledConstructAction(ARemoteCommandObserver observer)
		{
			super("NewBundledConstructAction");
			setIsProducer(false);
			setIsConsumer(true);
			fObserverAction = observer;			
		}
		
		/**
		 * @see com.dorratra.ui.action.ATwoWayExtendedAction#doTriggerAction(java.awt.event.ActionEvent)
		 */
		public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			assert fInputCreationParams != null;
			
			// The observer is told before the work is queued, so it learns of the start even
			// though the result arrives later.
			fObserverAction.noticeAboutToExecute();
			
			// execute command on event queue thread
			getEventPump().invokeLater(new IEventMarkedRunnable()
			{
				// Runs later on the event pump. It creates the construct with the primary item
				// type, stores the partial parameters for undo and passes them to the observer.
				// Any exception is converted to an ExtendedActionException and given to the
				// observer instead of being thrown.
				public void IEventMarkedRunnable_run(EventMarker eventMarker)
				{
			        try
			        {
						fOutputPartialCreationParams = createGenericConstructID(fInputCreationParams, getPrimaryItemType());
			        	fObserverAction.noticeCommandResult(fOutputPartialCreationParams);	    
				    }
					catch (Exception e)
					{
						fObserverAction.noticeException(getExtendedActionExceptionFromGenericException(getStringLocalizer(), e));       
					}
				}
			});			
		}

		/**
		 * @see com.dorratra.ui.action.ATwoWayExtendedAction#doUndoAction()
		 */
		public void doUndoAction() throws ExtendedActionException
		{
			try
			{
				// Undo destroys the construct recorded by the queued creation, so that creation
				// must already have completed; any exception is rethrown as
				// ExtendedActionException.
				destroyConstructID(fOutputPartialCreationParams.getContainedConstructID());
			}
			catch (Exception e)
			{
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}

		public void IExtendedAction_setConsumable(Object creationArgs)
		{
			// Only Java assertions check the type here; with assertions off, a wrong type fails at
			// the cast below.
			assert creationArgs instanceof ABundledConstructCreationParameters;
			
			fInputCreationParams = (ABundledConstructCreationParameters)creationArgs;
		}
	}

	/**
	 * Synchronous creation step: it consumes any ABundledConstructCreationParameters, creates the
	 * construct on the server with the action's item type and produces the resulting partial
	 * parameters.
	 */
	private class NewBundledConstructAction extends ATwoWayExtendedAction
	{
		private static final long serialVersionUID = -4161684654964559578L;
		
		private ItemType fItemType;
		
		private ABundledConstructCreationParameters fInputCreationParams;
		private BundledConstructPartialCreationParameters fOutputPartialCreationParams;

		public NewBundledConstructAction(ItemType itemType)
		{
			super("NewBundledConstructAction");
			setIsProducer(true);
			setIsConsumer(true);
			fItemType= itemType;
		}
		
		/**
		 * @see com.dorratra.ui.action.ATwoWayExtendedAction#doTriggerAction(java.awt.event.ActionEvent)
		 */
		public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			assert fInputCreationParams != null;

			try
			{
				// Any failure, including checked server and name exceptions, is converted to an
				// ExtendedActionException and thrown, and the previous product stays in place.
				fOutputPartialCreationParams = createGenericConstructID(fInputCreationParams, fItemType);
			}
			catch (Exception e)
			{
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}

		/**
		 * @see com.dorratra.ui.action.ATwoWayExtendedAction#doUndoAction()
		 */
		public void doUndoAction() throws ExtendedActionException
		{
			try
			{
				// Undo removes the construct made by the last trigger, found through its contained
				// construct ID.
				destroyConstructID(fOutputPartialCreationParams.getContainedConstructID());
			}
			catch (Exception e)
			{
				throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
			}
		}

		public void IExtendedAction_setConsumable(Object creationArgs)
		{
			assert creationArgs instanceof ABundledConstructCreationParameters;
			
			fInputCreationParams = (ABundledConstructCreationParameters)creationArgs;
		}

		public Object IExtendedAction_getProduct()
		{
			return fOutputPartialCreationParams;
		}

	}
	
    /**
     * True when the current descriptor of the construct's bundle marks it as a dummy bundle; a
     * missing bundle propagates ConstructNotFoundException.
     */
    protected boolean isDummyBundledConstruct(AThornhillBundledConstruct bc) throws ConstructNotFoundException
    {
        return bc.getThornhillBundle().getCurrentESEBundleDescriptor().isDummyBundle();
    }
}
