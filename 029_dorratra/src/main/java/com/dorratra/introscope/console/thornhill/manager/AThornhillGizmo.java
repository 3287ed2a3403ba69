package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.introscope.console.thornhill.manager.server.ThornhillServerConnection;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.util.ICloseable;
import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.ARewindingBasketable;
import com.dorratra.util.event.IBasketableListener;
import com.dorratra.util.event.IListenerClosure;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.EventListener;

/**
 * Client-side item known by a gizmo ID. All broadcasts and rewinds go through one basketable in
 * the owning manager's basket, serialized on one private lock.
 */
public abstract
class
	AThornhillGizmo
extends
	AManagedThornhillItem
{
//	CORE CLASSES

	private static class
		ThornhillGizmoLock
	{
	}

	/**
	 * Keys the basket entry by gizmo ID with this gizmo as the value. Uses the gizmo lock as its
	 * egg lock, so basket rewinds and this gizmo's notices never run at the same time.
	 */
	private final class
		WorkstationGizmoBasketable
	extends
		ARewindingBasketable
	{
		public
		WorkstationGizmoBasketable(
					AGizmoTrackingManager	owningManager,
					Class					basketableListenerClass )
		{
			super(	owningManager.getBasket(),
					basketableListenerClass );
		}

		protected
		Object
		getEggLock()
		{
			return ( AThornhillGizmo.this.getThornhillGizmoLock() );
		}

		public
		Object
		IBasketable_getBasketableKey()
		{
			return ( AThornhillGizmo.this.getGizmoID() );
		}

		public
		Object
		IBasketable_getBasketableValue()
		{
			return ( AThornhillGizmo.this );
		}

		public
		AListenerEvent
		IBasketable_allocateEvent(
					int	eventID )
		{
			return ( AThornhillGizmo.this.getOwningGizmoTrackingManager().allocateTypedGizmoEvent( eventID, AThornhillGizmo.this ) );
		}

		protected
		AListenerEvent
		doAllocateStateChangedEvent(
					int		eventID,
					Object	newState,
					Object	oldState )
		{
			return ( AThornhillGizmo.this.getOwningGizmoTrackingManager().allocateTypedGizmoEvent( eventID, AThornhillGizmo.this, newState, oldState ) );
		}

		protected
		Object
		doGetCurrentState()
		{
			return ( AThornhillGizmo.this.getCurrentState() );
		}

		public
		void
		doBasketableRewind(
					IBasketableListener	listener,
					Executor			rewindExecutor )
		{
			AThornhillGizmo.this.thornhillGizmoRewind( listener, rewindExecutor );
		}

		protected
		void
		doRemoveBroadcastListener(
					IBasketableListener	listener )
		{
			AThornhillGizmo.this.doRemoveBroadcastListenerAndCleanEvents( listener );
		}
	}

//	INSTANCE VARIABLES

	private final AGizmoTrackingManager							fOwningManager;
	/**
	 * A private object, so only code reaching getThornhillGizmoLock can contend for it.
	 */
	private final ThornhillGizmoLock 							fGizmoLock;
	private final AESEGizmoID									fGizmoID;
	private final ARewindingBasketable							fBasketable;

//	CONSTRUCTORS

	protected
	AThornhillGizmo(
				AGizmoTrackingManager	owningManager,
				AESEGizmoID				gizmoID,
				Class					listenerClass )
	{
		fOwningManager = owningManager;
		fGizmoLock = new ThornhillGizmoLock();
		fGizmoID = gizmoID;
		// The basketable holds this gizmo before subclass constructors finish. Its callbacks such
		// as getCurrentState must not run until construction is complete.
		fBasketable = new WorkstationGizmoBasketable(	owningManager,
														listenerClass );
	}

	protected
	Object
	getThornhillGizmoLock()
	{
		return ( fGizmoLock );
	}

	public
	ARewindingBasketable
	getBasketable()
	{
		return ( fBasketable );
	}

	private
	ARewindingBasketable
	getRewindingBasketable()
	{
		return ( fBasketable );
	}

//	PUBLIC METHODS

	@Override
	public final
	int
	getItemType()
	{
		// Derived from the gizmo ID, which is final, so the type never changes for this object.
		return ( getType().getTypeCookie() );
	}

	@Override
	public final
	ItemType
	getType()
	{
		return ( getGizmoID().getItemType() );
	}

	@Override
	public
	String
	getSimpleName()
	{
		return ( getName() );
	}

	@Override
	public
	String
	getFullName()
	{
		return ( getName() );
	}

	/**
	This method will indicate whether this Thornhill gizmo is currently valid,
	ie has not yet been torn down and/or moved to the unknown branch.
	 * @return True if this AThornhillGizmo is currently valid.
	 */
    @Override
    public boolean isValid()
    {
        // Valid as long as the owning manager still tracks this gizmo's ID.
        if ( getOwningGizmoTrackingManager().lookupThornhillGizmo( this.getESEGizmoID() ) != null) {
            return true;
        }
        return false;
    }

	public
	abstract
	Object
	getCurrentState();

	public final
	int
	getESEItemType()
	{
		return ( getGizmoID().getTypeCookie() );
	}

	@Override
	protected
	AThornhillConsoleManager
	getOwningManager()
	{
		return ( fOwningManager );
	}

	public
	IStringLocalizer
	getStringLocalizer()
	{
		return ( getOwningManager().getStringLocalizer() );
	}

	protected
	AGizmoTrackingManager
	getOwningGizmoTrackingManager()
	{
		// Always succeeds, because fOwningManager is declared as an AGizmoTrackingManager.
		return ( (AGizmoTrackingManager)getOwningManager() );
	}

	@Deprecated
	protected final
	ThornhillServerConnection
	getServerConnection()
		throws ServerNotAvailableException
	{
		return ( getOwningGizmoTrackingManager().getServerConnection() );
	}

	protected
	int
	getESEEventClassID()
	{
		return ( getOwningGizmoTrackingManager().getESEEventClassID() );
	}

	public
	IModuleFeedbackChannel
	getModuleFeedback()
	{
		return ( getOwningGizmoTrackingManager().getModuleFeedback() );
	}

	protected
	AESEGizmoID
	getGizmoID()
	{
		return ( fGizmoID );
	}

	@Override
	public
	AESEGizmoID
	getESEGizmoID()
	{
		return ( getGizmoID() );
	}

	public
	abstract
	String
	getName();

	@Override
	public
	String
	toString()
	{
		return ( getName() );
	}

	//	METHODS FOR PARENT MANAGER'S CALLING

	/**
		Sent by a work station manager when the represented gizmo has been
		removed remotely.
	 */
	public
	void
	noticeDisappearance()
	{
	}

	//	METHODS FOR ADDING/REMOVING BROADCAST LISTENERS

	public final
	void
	broadcastListenerClosure(
				IListenerClosure	closure )
	{
		// Every registered listener must implement the interface that the closure casts to.
		// Otherwise the closure throws ClassCastException.
		getRewindingBasketable().broadcastListenerClosure( closure );
	}

	public final
	ICloseable
	addBroadcastListenerWithRewind(
				IBasketableListener	listener,
				boolean				synchronous )
	{
		return ( getRewindingBasketable().addBroadcastListenerWithRewind( listener, synchronous ) );
	}

	/**
		Add a listener, rewinding it with the basketable's default behaviour.

		@param	listener
						The new thornhill gizmo listener.
		@return a handle to cause the listener to no longer be listened to.
	 */
	public final
	ICloseable
	addBroadcastListenerWithRewind(
				IBasketableListener	listener )
	{
		return ( getRewindingBasketable().IBasketable_addBroadcastListenerWithRewind( listener ) );
	}

	/**
		Remove a listener from this gizmo's basketable.
	 */
	public final
	void
	removeBroadcastListener(
				IBasketableListener	newListener )
	{
		getRewindingBasketable().IBasketable_removeBroadcastListener( newListener );
	}

	/**
		The special case for cleaning up a broadcast listener after its
		listener has torn down.  Calls coreRemoveBroadcastListener.
	 */
	private
	void
	doRemoveBroadcastListenerAndCleanEvents(
				IBasketableListener	newListener )
	{
		getRewindingBasketable().coreRemoveBroadcastListener( newListener );
	}

	/**
		Called when the given view callback is rewound; delegates to
		doThornhillGizmoRewind.

		@param	viewCallback
						the callback to be rewound when rewinding is processed.
		@param	rewindExecutor
						the Executor that should be used for any subtasks of
						the rewind operation.
	 */
	private
	void
	thornhillGizmoRewind(
				EventListener 	viewCallback,
				Executor		rewindExecutor)
	{
		doThornhillGizmoRewind(viewCallback, rewindExecutor);
	}

	/**
	 * Sends nothing by default. Overrides should call super first, as AThornhillConstruct does.
	 */
	protected
	void
	doThornhillGizmoRewind(
				EventListener	listener,
				Executor		executor )
	{
	}

//	PACKAGE METHODS

	public
	void
	noticeRemoteStateChanged(
				Object	currentState,
				Object	previousState )
	{
		synchronized ( getThornhillGizmoLock() ) {
			// The subclass updates its cache first, so listeners reacting to the events below read
			// the new state.
			doNoticeRemoteStateChanged( currentState, previousState );
			ThornhillGizmoEvent					changeEvent;
			final ThornhillGizmoEvent			changeEventFinal;

			// 1005: descriptor changed
			changeEvent =	getOwningGizmoTrackingManager().allocateTypedGizmoEvent(	1005,
																						this,
																						currentState,
																						previousState );
			// The basket's state-change notice goes out before the descriptor-changed event, and
			// both happen under the lock.
			getBasketable().broadcastNoticeStateChanged( currentState, previousState );

			changeEventFinal = changeEvent;
			broadcastListenerClosure( new IListenerClosure()	{
				public
				void
				execute(
							EventListener	listener )
				{
					( (IGizmoEventListener) listener ).IGizmoEventListener_gizmoDescriptorChanged( changeEventFinal );
				}
			} );
		}
	}

	protected
	void
	doNoticeRemoteStateChanged(
				Object	currentState,
				Object	previousState )
	{
	}

	/**
		Notify all listeners that this view has had its state completely
		cleared.
	 */
	final
	void
	noticeRemoteGizmoReset()
	{
		synchronized ( getThornhillGizmoLock() ) {
			// The subclass clears its state before the reset event is broadcast.
			doNoticeRemoteReset();
			ThornhillGizmoEvent 				resetEvent;
			final ThornhillGizmoEvent 			resetEventFinal;

			// 1006: gizmo reset
			resetEvent =	getOwningGizmoTrackingManager().allocateTypedGizmoEvent(	1006,
																						this );
			resetEventFinal = resetEvent;
			broadcastListenerClosure( new IListenerClosure()	{
				public
				void
				execute(
							EventListener	listener )
				{
					( (IGizmoEventListener) listener ).IGizmoEventListener_gizmoReset( resetEventFinal );
				}
			} );
		}
	}

	protected
	void
	doNoticeRemoteReset()
	{
	}

}
