package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.util.ICloseable;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * One item of an {@link ARewindingBasket}, known there by its key, with listeners of its own. A
 * listener added "with rewind" is first told the item's current state, then brought up to date by
 * {@link #doBasketableRewind}; the
 * item's notices go to its listeners as {@link IListenerClosure}s, and its state changes also to the
 * basket's listeners.
 */
public abstract class ARewindingBasketable
{
	private final ARewindingBasket fBasket;

	private final Class fListenerClass;

	private final List<ARewindingBasket.ListenerEntry> fListeners = new ArrayList<ARewindingBasket.ListenerEntry>();

	protected ARewindingBasketable(ARewindingBasket basket, Class basketableListenerClass)
	{
		fBasket = basket;
		fListenerClass = basketableListenerClass;
	}

	/**
	 * @return the lock under which listeners are added and rewound
	 */
	protected abstract Object getEggLock();

	public abstract Object IBasketable_getBasketableKey();

	public abstract Object IBasketable_getBasketableValue();

	public abstract AListenerEvent IBasketable_allocateEvent(int eventID);

	protected abstract AListenerEvent doAllocateStateChangedEvent(int eventID, Object newState, Object oldState);

	protected abstract Object doGetCurrentState();

	/**
	 * Brings a new listener up to date, using the executor for what it sends.
	 */
	public abstract void doBasketableRewind(IBasketableListener listener, Executor rewindExecutor);

	/**
	 * Removes a listener; implementations end with {@link #coreRemoveBroadcastListener}.
	 */
	protected abstract void doRemoveBroadcastListener(IBasketableListener listener);

	public ICloseable IBasketable_addBroadcastListenerWithRewind(IBasketableListener listener)
	{
		return addBroadcastListenerWithRewind(listener, false);
	}

	public ICloseable addBroadcastListenerWithRewind(final IBasketableListener listener, boolean synchronous)
	{
		Assertion.wilyAssert((fListenerClass == null) || fListenerClass.isInstance(listener));
		synchronized (getEggLock())
		{
			synchronized (fListeners)
			{
				fListeners.add(new ARewindingBasket.ListenerEntry(listener, synchronous));
			}
			// the listener first gets the current state (as a change from none), then what the item's own rewind sends
			Object state = doGetCurrentState();
			if (state != null)
			{
				final AListenerEvent stateEvent = doAllocateStateChangedEvent(ARewindingBasket.kBasketableChangedEventID, state, null);
				fBasket.dispatch(new ARewindingBasket.ListenerEntry(listener, synchronous), new IListenerClosure()
				{
					public void execute(EventListener eventListener)
					{
						((IBasketableListener)eventListener).noticeStateChanged(stateEvent);
					}
				});
			}
			doBasketableRewind(listener, fBasket.getExecutor(synchronous));
			final AListenerEvent rewoundEvent = IBasketable_allocateEvent(ARewindingBasket.kBasketableRewoundEventID);
			fBasket.dispatch(new ARewindingBasket.ListenerEntry(listener, synchronous), new IListenerClosure()
			{
				public void execute(EventListener eventListener)
				{
					((IBasketableListener)eventListener).noticeBasketableRewound(rewoundEvent);
				}
			});
		}
		return new ICloseable()
		{
			public void close()
			{
				IBasketable_removeBroadcastListener(listener);
			}
		};
	}

	public void IBasketable_removeBroadcastListener(IBasketableListener listener)
	{
		doRemoveBroadcastListener(listener);
	}

	public void coreRemoveBroadcastListener(IBasketableListener listener)
	{
		synchronized (fListeners)
		{
			ARewindingBasket.removeEntry(fListeners, listener);
		}
	}

	/**
	 * Applies the closure to each listener of this basketable.
	 */
	public void broadcastListenerClosure(IListenerClosure closure)
	{
		List<ARewindingBasket.ListenerEntry> entries;
		synchronized (fListeners)
		{
			entries = new ArrayList<ARewindingBasket.ListenerEntry>(fListeners);
		}
		for (ARewindingBasket.ListenerEntry entry : entries)
		{
			fBasket.dispatch(entry, closure);
		}
	}

	/**
	 * Tells the basket's listeners that the state of this basketable changed.
	 */
	public void broadcastNoticeStateChanged(Object newState, Object oldState)
	{
		fBasket.broadcastBasketableChanged(doAllocateStateChangedEvent(ARewindingBasket.kBasketableChangedEventID,
			newState, oldState));
	}
}
