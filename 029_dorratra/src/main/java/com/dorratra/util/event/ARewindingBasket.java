package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.util.ICloseable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A keyed collection of {@link ARewindingBasketable}s that tells its listeners when basketables come,
 * go and change. A listener added "with rewind" is first told of every basketable already held
 * (one available batch), then gets the basket's rewound event; listeners of all basketables are
 * added to every basketable held now and later. Notices run on the basket's executor, or at once
 * for listeners added as synchronous.
 */
public abstract class ARewindingBasket
{
	/** The event ID of a basketable's event when it enters the basket or is replayed by a rewind. */
	public static final int kBasketableAvailableEventID = 1;

	/** The event ID of a basketable's event when it leaves the basket. */
	public static final int kBasketableDisappearedEventID = 2;

	/** The event ID of a basketable's event when its state changes. */
	public static final int kBasketableChangedEventID = 3;

	/** The event ID of a basketable's event that ends the rewind of one of its listeners. */
	public static final int kBasketableRewoundEventID = 4;

	private static final Executor kDirectExecutor = new Executor()
	{
		public void execute(Runnable command)
		{
			command.run();
		}
	};

	private final IModuleFeedbackChannel fFeedback;

	private final Class fListenerClass;

	private final Object fLock;

	private final Map<Object, ARewindingBasketable> fBasketables = new LinkedHashMap<Object, ARewindingBasketable>();

	private final List<ListenerEntry> fListeners = new ArrayList<ListenerEntry>();

	private final List<ListenerEntry> fAllBasketablesListeners = new ArrayList<ListenerEntry>();

	private int fBroadcastNonce = 0;

	protected <T extends EventListener> ARewindingBasket(IModuleFeedbackChannel feedback, Class<T> basketListenerClass,
		Object lockMonitor)
	{
		fFeedback = feedback;
		fListenerClass = basketListenerClass;
		fLock = (lockMonitor != null) ? lockMonitor : new Object();
	}

	/**
	 * @return the executor that carries the notices of listeners that were not added as synchronous
	 */
	public Executor getExecutor()
	{
		return kDirectExecutor;
	}

	/**
	 * @return the event that ends a rewind of a basket listener
	 */
	public abstract AListenerEvent IBasket_allocateBasketEvent(int broadcastNonce);

	public Object IBasket_lookupValueFromKey(Object key)
	{
		synchronized (fLock)
		{
			ARewindingBasketable basketable = fBasketables.get(key);
			return (basketable == null) ? null : basketable.IBasketable_getBasketableValue();
		}
	}

	public Collection IBasket_getValues()
	{
		synchronized (fLock)
		{
			List values = new ArrayList(fBasketables.size());
			for (ARewindingBasketable basketable : fBasketables.values())
			{
				values.add(basketable.IBasketable_getBasketableValue());
			}
			return values;
		}
	}

	public Object[] IBasket_getAllValuesArray(Object[] candidateArray)
	{
		return IBasket_getValues().toArray(candidateArray);
	}

	public void addBasketable(ARewindingBasketable basketable)
	{
		synchronized (fLock)
		{
			fBasketables.put(basketable.IBasketable_getBasketableKey(), basketable);
			for (ListenerEntry entry : new ArrayList<ListenerEntry>(fAllBasketablesListeners))
			{
				basketable.addBroadcastListenerWithRewind((IBasketableListener)entry.fListener, entry.fSynchronous);
			}
			final List events = Collections.singletonList(basketable.IBasketable_allocateEvent(kBasketableAvailableEventID));
			broadcast(new IListenerClosure()
			{
				public void execute(EventListener listener)
				{
					((IBasketListener)listener).basketablesAvailable(events);
				}
			});
		}
	}

	public void removeBasketable(ARewindingBasketable basketable) throws BasketableNotFoundException
	{
		synchronized (fLock)
		{
			Object key = basketable.IBasketable_getBasketableKey();
			if (fBasketables.get(key) != basketable)
			{
				throw new BasketableNotFoundException(String.valueOf(key));
			}
			fBasketables.remove(key);
			noticeRemoved(basketable);
		}
	}

	/**
	 * Empties the basket: each basketable leaves it as if removed.
	 */
	public void lobotomize()
	{
		synchronized (fLock)
		{
			List<ARewindingBasketable> basketables = new ArrayList<ARewindingBasketable>(fBasketables.values());
			fBasketables.clear();
			for (ARewindingBasketable basketable : basketables)
			{
				noticeRemoved(basketable);
			}
		}
	}

	private void noticeRemoved(ARewindingBasketable basketable)
	{
		for (ListenerEntry entry : new ArrayList<ListenerEntry>(fAllBasketablesListeners))
		{
			basketable.coreRemoveBroadcastListener((IBasketableListener)entry.fListener);
		}
		final List events = Collections.singletonList(basketable.IBasketable_allocateEvent(kBasketableDisappearedEventID));
		broadcast(new IListenerClosure()
		{
			public void execute(EventListener listener)
			{
				((IBasketListener)listener).basketablesDisappeared(events);
			}
		});
	}

	public ICloseable addBroadcastListenerWithRewind(IBasketListener listener)
	{
		return addBroadcastListenerWithRewind(listener, false);
	}

	/**
	 * @param synchronous whether the listener is told at once, in the caller's thread, rather than
	 *        through the executor
	 */
	public ICloseable addBroadcastListenerWithRewind(final IBasketListener listener, boolean synchronous)
	{
		Assertion.wilyAssert((fListenerClass == null) || fListenerClass.isInstance(listener));
		synchronized (fLock)
		{
			ListenerEntry entry = new ListenerEntry(listener, synchronous);
			fListeners.add(entry);
			final List events = new ArrayList(fBasketables.size());
			for (ARewindingBasketable basketable : fBasketables.values())
			{
				events.add(basketable.IBasketable_allocateEvent(kBasketableAvailableEventID));
			}
			final AListenerEvent rewoundEvent = IBasket_allocateBasketEvent(fBroadcastNonce++);
			dispatch(entry, new IListenerClosure()
			{
				public void execute(EventListener eventListener)
				{
					if (!events.isEmpty())
					{
						((IBasketListener)eventListener).basketablesAvailable(events);
					}
					((IBasketListener)eventListener).rewound(rewoundEvent);
				}
			});
		}
		return new ICloseable()
		{
			public void close()
			{
				removeBroadcastListener(listener);
			}
		};
	}

	public void removeBroadcastListener(IBasketListener listener)
	{
		synchronized (fLock)
		{
			removeEntry(fListeners, listener);
		}
	}

	public void addBroadcastAllBasketablesListenerWithRewind(IBasketableListener listener, boolean synchronous)
	{
		synchronized (fLock)
		{
			fAllBasketablesListeners.add(new ListenerEntry(listener, synchronous));
			for (ARewindingBasketable basketable : fBasketables.values())
			{
				basketable.addBroadcastListenerWithRewind(listener, synchronous);
			}
		}
	}

	public void removeBroadcastAllBasketablesListener(IBasketableListener listener)
	{
		synchronized (fLock)
		{
			removeEntry(fAllBasketablesListeners, listener);
			for (ARewindingBasketable basketable : fBasketables.values())
			{
				basketable.coreRemoveBroadcastListener(listener);
			}
		}
	}

	/**
	 * Tells the basket listeners that a basketable changed.
	 */
	void broadcastBasketableChanged(final AListenerEvent changeEvent)
	{
		broadcast(new IListenerClosure()
		{
			public void execute(EventListener listener)
			{
				((IBasketListener)listener).basketableChanged(changeEvent);
			}
		});
	}

	private void broadcast(IListenerClosure closure)
	{
		List<ListenerEntry> entries;
		synchronized (fLock)
		{
			entries = new ArrayList<ListenerEntry>(fListeners);
		}
		for (ListenerEntry entry : entries)
		{
			dispatch(entry, closure);
		}
	}

	void dispatch(ListenerEntry entry, IListenerClosure closure)
	{
		Runnable task = new SingleListenerClosureRunnable(closure, entry.fListener);
		try
		{
			(entry.fSynchronous ? kDirectExecutor : getExecutor()).execute(task);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			if (fFeedback != null)
			{
				fFeedback.debug(e);
			}
		}
	}

	Executor getExecutor(boolean synchronous)
	{
		return synchronous ? kDirectExecutor : getExecutor();
	}

	static void removeEntry(List<ListenerEntry> entries, EventListener listener)
	{
		for (Iterator<ListenerEntry> it = entries.iterator(); it.hasNext();)
		{
			if (it.next().fListener == listener)
			{
				it.remove();
			}
		}
	}

	static final class ListenerEntry
	{
		final EventListener fListener;

		final boolean fSynchronous;

		ListenerEntry(EventListener listener, boolean synchronous)
		{
			fListener = listener;
			fSynchronous = synchronous;
		}
	}
}
