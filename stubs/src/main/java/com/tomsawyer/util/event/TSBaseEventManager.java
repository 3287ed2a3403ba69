/*
 * Stand-in for Tom Sawyer Visualization's TSBaseEventManager (com.tomsawyer, not served by any registry): the registry of listeners by source, event mask and event class, and the dispatch of events to them.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class TSBaseEventManager implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected static class Registration implements Serializable
	{
		private static final long serialVersionUID = 1L;

		final Object source;
		final EventListener listener;
		final long mask;
		final Class<?> eventClass;

		Registration(Object source, EventListener listener, long mask, Class<?> eventClass)
		{
			this.source = source;
			this.listener = listener;
			this.mask = mask;
			this.eventClass = eventClass;
		}
	}

	protected final List<Registration> registrations = new ArrayList<Registration>();
	private final List<Class<?>> eventClasses = new ArrayList<Class<?>>();
	private boolean fireEvents = true;
	private boolean coalesce;
	private int context;

	public TSBaseEventManager()
	{
		registerDefaultEventClasses();
	}

	/** Registers the event classes this manager dispatches. */
	protected void registerDefaultEventClasses()
	{
	}

	public void registerEventClass(Class<?> eventClass)
	{
		if (!eventClasses.contains(eventClass))
		{
			eventClasses.add(eventClass);
		}
	}

	protected void addListener(Object source, EventListener listener, long mask, Class<?> eventClass)
	{
		synchronized (registrations)
		{
			registrations.add(new Registration(source, listener, mask, eventClass));
		}
	}

	protected void removeListener(Object source, EventListener listener, long mask, Class<?> eventClass)
	{
		synchronized (registrations)
		{
			registrations.removeIf(r -> r.listener == listener && r.source == source && (r.mask & mask) != 0
				&& (eventClass == null || r.eventClass == eventClass));
		}
	}

	protected void removeAllListeners(Object source, long mask, Class<?> eventClass)
	{
		synchronized (registrations)
		{
			registrations.removeIf(r -> r.source == source && (r.mask & mask) != 0
				&& (eventClass == null || r.eventClass == eventClass));
		}
	}

	/** Forgets every listener of a source that is gone. */
	protected void eventSourceDiscarded(Object source)
	{
		synchronized (registrations)
		{
			registrations.removeIf(r -> r.source == source);
		}
	}

	public boolean isFiringEvents()
	{
		return fireEvents;
	}

	public void setFireEvents(boolean fireEvents)
	{
		this.fireEvents = fireEvents;
	}

	public boolean isCoalesce()
	{
		return coalesce;
	}

	public void setCoalesce(boolean coalesce)
	{
		this.coalesce = coalesce;
	}

	/** The context (an id of who is acting) of the events fired now. */
	public int getContext()
	{
		return context;
	}

	public void setContext(int context)
	{
		this.context = context;
	}

	/** Hands the event to each listener registered for its type and class; nothing while events are off. */
	public void fireEvent(TSEvent event)
	{
		if (!fireEvents)
		{
			return;
		}
		List<Registration> copy;
		synchronized (registrations)
		{
			copy = new ArrayList<Registration>(registrations);
		}
		for (Registration r : copy)
		{
			if ((r.mask & event.getType()) != 0 && (r.eventClass == null || r.eventClass.isInstance(event)))
			{
				if (r.listener instanceof TSVetoableChangeListener)
				{
					fireVeto((TSVetoableChangeListener) r.listener, event);
				}
				else
				{
					fireNotification(r.listener, event);
				}
			}
		}
	}

	/** Calls the listener's method for the event; subclasses know their listener kinds. */
	protected void fireNotification(EventListener listener, TSEvent event)
	{
	}

	/** Asks a vetoing listener; true lets the change happen. */
	protected boolean fireVeto(TSVetoableChangeListener listener, TSEvent event)
	{
		return true;
	}
}
