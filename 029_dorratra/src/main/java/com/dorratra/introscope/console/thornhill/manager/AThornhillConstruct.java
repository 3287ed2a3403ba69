/*
 * Keeps a local copy of a server construct's descriptor and sends changes through the owning
 * construct-tracking manager. changeDescriptor hands the expected and new descriptors to the
 * manager. It then passes the descriptor the server returned to the inherited
 * noticeRemoteStateChanged, which holds the gizmo lock, calls doNoticeRemoteStateChanged here to
 * replace the local copy, and broadcasts a descriptor-changed event. Changes to editable state and
 * effective activation go out as typed construct events. EnforceEditableAction and
 * EnforceEffectivelyActiveAction listen for these events to turn themselves on or off, and the
 * change actions pair them with the descriptor change.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructInUseException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.DummyProducingExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NullExtendedAction;
import com.dorratra.util.event.IListenerClosure;
import com.dorratra.util.event.SingleListenerClosureRunnable;

import java.awt.event.ActionEvent;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * D is the descriptor type that is cached, produced and sent to the manager; subclasses decide
 * editability and effective activation.
 */
public abstract
class
	AThornhillConstruct<D extends IDescriptor>
extends
	AThornhillGizmo
implements
	KThornhillConsoleStringsKeys,
	IConstruct
{
//	CLASS VARIABLES

	private static final IDomain[] kEmptyDomainArray = new IDomain[0];

//	INSTANCE VARIABLES

	private D	fCurrentDescriptor;

//	CONSTRUCTORS

	protected
	AThornhillConstruct(
				AConstructTrackingConsoleManager	owningManager,
				AESEConstructID						constructID,
				D									initialDescriptor,
				Class								listenerClass )
	{
		// The base class builds the basketable that every broadcast and rewind in this class goes
		// through, so it must exist before any listener is added.
		super(	owningManager,
				constructID,
				listenerClass );

		// This field changes only through setCurrentESEDescriptor, and doNoticeRemoteStateChanged
		// is the only caller here.
		fCurrentDescriptor = initialDescriptor;
	}

//	PUBLIC METHODS

	protected
	AConstructTrackingConsoleManager
	getOwningConstructTrackingManager()
	{
		// The cast holds because the constructor accepts only an AConstructTrackingConsoleManager
		// as the owner.
		return ( (AConstructTrackingConsoleManager) getOwningGizmoTrackingManager() );
	}

//	com.dorratra.introscope.spec.server.beans.IConstruct

	@Override
	public
	AESEConstructID
	getConstructID()
	{
		// The cast holds because the constructor accepts only an AESEConstructID.
		return ( (AESEConstructID) getGizmoID() );
	}

	/**
	 * Returns the cached copy from the last remote notice; the server is not queried.
	 */
	@Override
	public
	D
	getESEDescriptor()
	{
		return ( fCurrentDescriptor );
	}

	public
	D
	getCurrentESEDescriptor()
	{
		return ( fCurrentDescriptor );
	}

	/**
	 * The gizmo base uses the descriptor itself as the state object when it rewinds and compares.
	 */
	@Override
	public
	Object
	getCurrentState()
	{
		return ( getCurrentESEDescriptor() );
	}

	/**
	 * Fires no events; the caller must broadcast the change itself, as doNoticeRemoteStateChanged
	 * does.
	 */
	protected
	void
	setCurrentESEDescriptor(
				D	newValue )
	{
		fCurrentDescriptor = newValue;
	}

	@Override
	public
	String
	getName()
	{
		return ( getName( Locale.getDefault() ) );
	}

	public
	String
	getName(
				Locale	locale )
	{
		// The name comes from the cached descriptor's localized names; getName() uses the JVM
		// default locale.
		return ( getCurrentESEDescriptor().getNames().getString( locale ) );
	}

	public
	String
	getDisplayName()
	{
		return ( getName() );
	}

	@Override
	public
	int
	getPrimaryManagerItemType()
	{
		// Comes from the owning manager, not from this construct's ID as getItemType does.
		return ( getOwningConstructTrackingManager().getPrimaryESEItemType() );
	}

	@Override
	public
	abstract
	boolean
	isEditable();

	public
	boolean
	isIndividuallyActive()
	{
		// Reads only the descriptor's own flag; isEffectivelyActive is left to subclasses.
		return ( getCurrentESEDescriptor().isIndividuallyActive() );
	}

	@Override
	public
	abstract
	boolean
	isEffectivelyActive();

	public
	IConstructEventListener
	createTypedEventListener(
				IConstructEventListener	listener )
	{
		// Wraps the caller's listener in a ConstructEventHandler.
		return ( new ConstructEventHandler( listener ) );
	}

	/**
		Change the entirety of the item's descriptor.  Entire descriptor will be
		passed to the server, correct or not.
	 */
	public
	void
	changeDescriptor(
				D	newDescriptor )
	 		throws
		 		ConstructNotFoundException,
				ConstructNotModifiableException,
				NameException,
				ESEDescriptorException,
				ServerNotAvailableException,
				ESEPermissionException
	{
		// Uses the cached descriptor as the expected previous state, so the check is against what
		// this client last saw.
		changeDescriptor(	getCurrentESEDescriptor(),
							newDescriptor );
	}

	/**
		Change the entirety of the item's descriptor.  Protocol attempts to
		change newDescriptor only if the server descriptor is as expected in
		previousDescriptor.
	 */
	public
	void
	changeDescriptor(
				D	previousDescriptor,
				D	newDescriptor )
	 		throws
		 		ConstructNotFoundException,
				ConstructNotModifiableException,
				NameException,
				ESEDescriptorException,
				ServerNotAvailableException,
				ESEPermissionException
	{
		IConstruct	updatedConstruct;

		// The manager's exceptions propagate unchanged; on failure the local copy and the
		// listeners are left untouched.
		updatedConstruct =	getOwningConstructTrackingManager().changeDescriptor(	getConstructID(),
																					previousDescriptor,
																					newDescriptor );
		// Caches the descriptor the server returned, not newDescriptor, so the local copy matches
		// the server's version.
		noticeRemoteStateChanged(	updatedConstruct.getESEDescriptor(),
									previousDescriptor );
	}

//	com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo

	@Override
	protected
	void
	doNoticeRemoteStateChanged(
				Object	currentState,
				Object	previousState )
	{
		// Unchecked cast from the Object state; this runs under the gizmo lock before the 1005
		// event is broadcast, so listeners already see the new descriptor.
		setCurrentESEDescriptor( (D)( (IDescriptor)currentState ) );
		// The "All" property with null values tells bean listeners only that something changed, so
		// they must read the values again.
		firePropertyChange( "All", null, null );
	}

	@Override
	protected
	void
	doThornhillGizmoRewind(
				EventListener	listener,
				Executor		executor )
	{
		ThornhillConstructEvent 							changeEvent;
		final ThornhillConstructEvent						eventFinal;

		// Runs the base rewind first, then sends the editable state to this one new listener.
		super.doThornhillGizmoRewind( listener, executor );

		// 1010: editable state changed
		changeEvent =	getOwningConstructTrackingManager().allocateTypedConstructEvent(	1010,
																							this,
																							false,
																							false,
																							isEditable(),
																							isEditable() );
		// Current and old editable values are both isEditable(), so the rewound listener learns
		// the present state without a transition.
		eventFinal = changeEvent;
		try {
			// The executor runs the event for this single listener only, not as a broadcast to all
			// listeners.
			executor.execute( new SingleListenerClosureRunnable(  getEditableStateChangeClosure( eventFinal ),
																  listener ) );
		}
		catch ( InterruptedException intExc ) {
			// If the executor is interrupted, this listener never gets its initial editable event;
			// only a debug message records it.
			getModuleFeedback().debug( intExc );
		}
	}

	private
	IListenerClosure
	getEditableStateChangeClosure(
				final ThornhillConstructEvent	event )
	{
		// The cast requires every listener in this gizmo's basketable to implement
		// IConstructEventListener.
		return ( new IListenerClosure()	{
			public
			void
			execute(
						EventListener	listener )
			{
				( (IConstructEventListener) listener ).IConstructEventListener_constructEditableStateChanged( event );
			}
		} );
	}

//	PACKAGE METHODS

	public
	final
	void
	noticeEditableStateChanged(
				boolean	currentState,
				boolean	oldState )
	{
		// Holding the gizmo lock orders this broadcast with the descriptor and reset notices in
		// the base class.
		synchronized ( getThornhillGizmoLock() ) {
			ThornhillConstructEvent						changeEvent;
			final ThornhillConstructEvent				eventFinal;

			// 1010: editable state changed
			changeEvent =	getOwningConstructTrackingManager().allocateTypedConstructEvent(	1010,
																								this,
																								false,
																								false,
																								currentState,
																								oldState );
			eventFinal = changeEvent;
			// This broadcast reaches every registered listener, unlike the single-listener rewind
			// path.
			broadcastListenerClosure( getEditableStateChangeClosure( eventFinal ) );
			firePropertyChange( "All", null, null );
		}
	}

	public
	final
	void
	noticeEffectiveActivationChanged(
				boolean	currentState,
				boolean	oldState )
	{
		// Same locking and broadcast pattern as noticeEditableStateChanged, but the 1009 event
		// carries activation values.
		synchronized ( getThornhillGizmoLock() ) {
			ThornhillConstructEvent					changeEvent;
			final ThornhillConstructEvent			eventFinal;

			// 1009: effective activation changed
			changeEvent =	getOwningConstructTrackingManager().allocateTypedConstructEvent(	1009,
																								this,
																								currentState,
																								oldState );
			eventFinal = changeEvent;
			// Listeners such as EnforceEffectivelyActiveAction's handler read the current
			// activation state from this event.
			broadcastListenerClosure( new IListenerClosure()	{
				public
				void
				execute(
							EventListener	listener )
				{
					( (IConstructEventListener) listener ).IConstructEventListener_constructEffectiveActivationChanged( eventFinal );
				}
			} );
			firePropertyChange( "All", null, null );
		}
	}

	/**
		Destroy the server construct corresponding to this client construct.
	 */
	public
	void
	destroy()
		throws
			ServerNotAvailableException,
			ConstructNotModifiableException,
			ConstructInUseException,
			ConstructNotFoundException,
			ESEPermissionException
	{
		// The manager destroys the construct by ID; this method does not change the cached
		// descriptor.
		getOwningConstructTrackingManager().destroyConstructID( getConstructID() );
	}

	/**
		Construct an action that will, if enabled, cause the current value of
		the
		internal descriptor to be transmitted to a resident server, replacing that
		object's idea of the descriptor in the bargain.
	 */
	public
	IExtendedAction
	getChangeDescriptorAction()
	{
		CompoundExtendedAction				changeDescriptorAction;

		changeDescriptorAction = new CompoundExtendedAction();
		// The editable enforcer is added as passive, ahead of the real change action it guards.
		changeDescriptorAction.addPassiveExtendedAction( getEnforceEditableAction() );
		// The change action receives its new descriptor as a consumable from earlier in the action
		// chain.
		changeDescriptorAction.addExtendedAction( new ChangeDescriptorAction() );

		return ( changeDescriptorAction );
	}

	/**
		Construct an action that will, if enabled, cause the previous descriptor
		to be
		checked against that known to the server, and if they match will then
		cause the current value of the
		internal descriptor to be transmitted to a resident server, replacing
		that
		object's idea of the descriptor in the bargain.
	 */
	public
	IExtendedAction
	getCheckedChangeDescriptorAction(
				D	oldDescriptor )
	{
		CompoundExtendedAction				checkedChangeDescriptorAction;

		checkedChangeDescriptorAction = new CompoundExtendedAction();
		// The checked variant uses the same editable gate as getChangeDescriptorAction.
		checkedChangeDescriptorAction.addPassiveExtendedAction( getEnforceEditableAction() );
		// oldDescriptor is fixed now and is later sent as the state the server is expected to
		// hold.
		checkedChangeDescriptorAction.addExtendedAction( new CheckedChangeDescriptorAction( oldDescriptor ) );

		return ( checkedChangeDescriptorAction );
	}

	/**
		Construct an action that, when triggered, will provide the current
		descriptor via
		an IExtendedAction/IConsumer pair.
	 */
	public
	IExtendedAction
	getProduceCurrentESEDescriptorAction()
	{
		// Each call returns a new action that reads the descriptor when it is asked for its
		// product, not when it is created.
		return ( new ProduceCurrentESEDescriptorAction() );
	}

	public
	IExtendedAction
	getEnforceEditableAction()
	{
		return ( new EnforceEditableAction() );
	}

	public
	IExtendedAction
	getEnforceEffectivelyActiveAction()
	{
		return ( new EnforceEffectivelyActiveAction() );
	}

	public
	IExtendedAction
	getEnforceEditableAndEffectivelyActiveAction()
	{
		// Unlike the change actions, both enforcers are added as ordinary actions, not passive
		// ones.
		CompoundExtendedAction bothAction = new CompoundExtendedAction();
		bothAction.addExtendedAction( new EnforceEditableAction() );
		bothAction.addExtendedAction( new EnforceEffectivelyActiveAction() );
		return ( bothAction );
	}

	public
	boolean
	references(
		AThornhillConstruct	targetConstruct )
	{
		// Reports no references here; subclasses that hold references must override this.
		return ( false );
	}

	public
	IDomain[]
	getReferencingDomains()
	{
		AThornhillConstruct[]					constructs;

		// The manager finds the constructs that reference this one.
		constructs = ( (AConstructTrackingConsoleManager)getOwningManager() ).lookForServerReferences( this );

		Set				domainSet;

		domainSet = new HashSet();
		for ( int index = 0; index < constructs.length; index++ ) {
			// Each referencing construct is cast to AThornhillBundledConstruct; the set removes
			// duplicates, so three referencing constructs spread over two domains give two
			// entries.
			domainSet.add( ( (AThornhillBundledConstruct)constructs[ index ] ).getThornhillDomain().getDomain() );
		}
		// The typed empty array makes toArray return IDomain[]; with no references the result is
		// that empty array.
		return ( (IDomain[])domainSet.toArray( kEmptyDomainArray ) );
	}

	public
	IDomain[]
	getDomainsReferenced()
	{
		// Returns null rather than an empty array, so callers must check for null.
		return ( null );
	}

//	CORE CLASSES

	private
	class
		ChangeDescriptorAction
	extends
		ATwoWayExtendedAction<D,D>
	{
		private static final long			serialVersionUID = 285843777457825444L;

		/**
		 * Set through IExtendedAction_setConsumable before the action is triggered.
		 */
		private D	fNewDescriptor;
		/**
		 * Captured when the action is triggered so that undo can restore it.
		 */
		private D	fOldDescriptor;

		ChangeDescriptorAction()
		{
			super();

			setIsConsumer( true );
			// Acts as both consumer and producer, so the descriptor it receives is also its
			// product.
			setIsProducer( true );
		}

		public
		void
		doTriggerAction(
					ActionEvent	event )
				throws
					ExtendedActionException
		{
			// The assertion runs only when assertions are enabled; otherwise a null descriptor
			// reaches changeDescriptor.
			assert ( fNewDescriptor != null );
			// Must be read before redo, because the successful change replaces the cache.
			fOldDescriptor = getCurrentESEDescriptor();
			doRedoAction();
		}

		public
		void
		doRedoAction()
				throws
					ExtendedActionException
		{
			try {
				// The one-argument form checks against the current cache, not against
				// fOldDescriptor.
				changeDescriptor( fNewDescriptor );
			}
			catch ( Exception exc ) {
				// Any failure, checked or not, is turned into an ExtendedActionException with a
				// localized message.
				throwExtendedActionExceptionFromGenericException( getStringLocalizer(), exc );
			}
		}

		public
		void
		doUndoAction()
				throws ExtendedActionException
		{
			try {
				// Undo checks against the cache, which now holds the redone descriptor.
				changeDescriptor( fOldDescriptor );
			}
			catch ( Exception exc ) {
				throwExtendedActionExceptionFromGenericException( getStringLocalizer(), exc );
			}
		}

		@Override
		public
		void
		IExtendedAction_setConsumable(
					D	newDescriptor )
		{
			fNewDescriptor = newDescriptor;
		}

		@Override
		public
		D
		IExtendedAction_getProduct()
				throws ExtendedActionException
		{
			return ( fNewDescriptor );
		}

		@Override
		public
		Object
		clone()
			throws
				CloneNotSupportedException
		{
			AThornhillConstruct<D>.ChangeDescriptorAction			newChangeDescriptorAction;

			newChangeDescriptorAction = (ChangeDescriptorAction)(super.clone());
			// Carries the pending descriptors over, so the clone redoes and undoes the same
			// change.
			newChangeDescriptorAction.fNewDescriptor = fNewDescriptor;
			newChangeDescriptorAction.fOldDescriptor = fOldDescriptor;
			return ( newChangeDescriptorAction );
		}
	}

	private
	class
		CheckedChangeDescriptorAction
	extends
		ATwoWayExtendedAction<D, Object>
	{
		private static final long		serialVersionUID = -6769207039663970938L;

		private D	fNewDescriptor;
		private D	fOldDescriptor;

		CheckedChangeDescriptorAction(
					D	oldDescriptor )
		{
			super();

			// Fixed for the action's lifetime as the state the server is expected to hold on redo.
			fOldDescriptor = oldDescriptor;

			// Only a consumer; it produces no descriptor for later actions.
			setIsConsumer( true );
		}

		public
		void
		doTriggerAction(
					ActionEvent	event )
				throws
					ExtendedActionException
		{
			assert ( fNewDescriptor != null );
			doRedoAction();
		}

		public
		void
		doRedoAction()
				throws ExtendedActionException
		{
			try {
				// The server applies fNewDescriptor only if it still holds fOldDescriptor.
				changeDescriptor( fOldDescriptor, fNewDescriptor );
			}
			catch ( Exception exc ) {
				throwExtendedActionExceptionFromGenericException( getStringLocalizer(), exc );
			}
		}

		public
		void
		doUndoAction()
				throws ExtendedActionException
		{
			try {
				// Undo swaps the roles: with old A and new B, it expects B and restores A.
				changeDescriptor( fNewDescriptor, fOldDescriptor );
			}
			catch ( Exception exc ) {
				throwExtendedActionExceptionFromGenericException( getStringLocalizer(), exc );
			}
		}

		@Override
		public
		void
		IExtendedAction_setConsumable(
					D	newDescriptor )
		{
			fNewDescriptor = newDescriptor;
		}

		@Override
		public
		Object
		clone()
			throws
				CloneNotSupportedException
		{
			AThornhillConstruct<D>.CheckedChangeDescriptorAction			newCheckedChangeDescriptorAction;

			newCheckedChangeDescriptorAction = (CheckedChangeDescriptorAction)(super.clone());
			newCheckedChangeDescriptorAction.fNewDescriptor = fNewDescriptor;
			// The expected and new descriptors go to the clone so it runs the same checked change.
			newCheckedChangeDescriptorAction.fOldDescriptor = fOldDescriptor;
			return ( newCheckedChangeDescriptorAction );
		}
	}

	private
	class
		EnforceEffectivelyActiveAction
	extends
		NullExtendedAction
	{
		private static final long		serialVersionUID = -4818667869217792943L;

		private class	EnforceEffectivelyActiveConstructEventHandler
		extends
			ConstructEventAdapter
		{

			//	IConstructEventListener

			@Override
			public
			void
			IConstructEventListener_constructEffectiveActivationChanged(
						ThornhillConstructEvent	event )
			{
				// Each activation event sets the action's enabled state to the event's current
				// value.
				setEnabled( event.getCurrentEffectiveActivationState() );
			}
		}

		private IConstructEventListener fConstructListener;

		public EnforceEffectivelyActiveAction()
		{
			super();

			fConstructListener = createTypedEventListener( new EnforceEffectivelyActiveConstructEventHandler() );
			// Registers with rewind so the listener receives the construct's present state when it
			// is added.
			addBroadcastListenerWithRewind( fConstructListener );
		}

		@Override
		public void doTearDown()
		{
			// Removing the listener stops the construct's basketable from referencing this action
			// after teardown.
			removeBroadcastListener( fConstructListener );
			super.doTearDown();
		}

		//	java.lang.Object

		@Override
		public Object clone()
			throws CloneNotSupportedException
		{
			AThornhillConstruct<D>.EnforceEffectivelyActiveAction			action;

			action = (EnforceEffectivelyActiveAction)(super.clone());
			// action.new binds the handler to the clone, so events enable the clone rather than
			// the original.
			action.fConstructListener = createTypedEventListener( action.new EnforceEffectivelyActiveConstructEventHandler() );
			addBroadcastListenerWithRewind( action.fConstructListener );
			return ( action );
		}
	}

	private
	class
		EnforceEditableAction
	extends
		NullExtendedAction
	{
		private static final long		serialVersionUID = -5742664732490938203L;

		private class	EnforceEditableConstructEventHandler
		extends
			ConstructEventAdapter
		{

			//	IConstructEventListener

			@Override
			public
			void
			IConstructEventListener_constructEditableStateChanged(
						ThornhillConstructEvent	event )
			{
				// Each editable event sets the action's enabled state to the event's current
				// value.
				setEnabled( event.getCurrentEditableState() );
			}
		}

		private IConstructEventListener fConstructListener;

		public EnforceEditableAction()
		{
			super();

			fConstructListener = createTypedEventListener( new EnforceEditableConstructEventHandler() );
			// The rewind path sends a 1010 event right away, so enabled starts out matching
			// isEditable().
			addBroadcastListenerWithRewind( fConstructListener );
		}

		@Override
		public void doTearDown()
		{
			// Unregistering first means no editable event reaches this action during or after
			// teardown.
			removeBroadcastListener( fConstructListener );
			super.doTearDown();
		}

		//	java.lang.Object

		@Override
		public Object clone()
			throws CloneNotSupportedException
		{
			AThornhillConstruct<D>.EnforceEditableAction			action;

			action = (EnforceEditableAction)(super.clone());
			// The clone gets its own handler and registration, and tears them down separately from
			// the original.
			action.fConstructListener = createTypedEventListener( action.new EnforceEditableConstructEventHandler() );
			addBroadcastListenerWithRewind( action.fConstructListener );
			return ( action );
		}
	}

	private
	class
		ProduceCurrentESEDescriptorAction
	extends
		DummyProducingExtendedAction
	{
		private static final long		serialVersionUID = 8505826890601592585L;

		public Object IExtendedAction_getProduct()
		{
			// Reads the cached descriptor each time it is asked for its product, so later remote
			// changes show up.
			return ( getCurrentESEDescriptor() );
		}
	}

}
