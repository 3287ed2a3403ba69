/*
 * Every change notice, listener add and listener remove becomes a task on the EventPump, so the
 * listener list is changed and read by those tasks in the order they were submitted. A listener
 * that throws is reported on the feedback channel, and the loop goes on to the remaining
 * listeners.
 */
package com.dorratra.util.properties;

import com.dorratra.util.event.EventPump;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells property listeners of changes, on an event pump so that they are told in the order of the
 * changes and never on the caller's thread.
 */
public class PropertyChangeNotifier
{
	private final IModuleFeedbackChannel fFeedback;

	private final EventPump fEventPump;

	private final IPropertiesHandler fHandler;

	/**
	 * The contains check in addBroadcastListenerWithRewind reads this list on the caller's thread
	 * while pump tasks change it; a copy-on-write list lets that read and the broadcast loop see a
	 * consistent snapshot.
	 */
	private final List<IPropertyEventListener> fListeners = new CopyOnWriteArrayList<IPropertyEventListener>();

	public PropertyChangeNotifier(IModuleFeedbackChannel feedback, EventPump eventPump, IPropertiesHandler handler)
	{
		fFeedback = feedback;
		fEventPump = eventPump;
		fHandler = handler;
	}

	public void noticePropertyChange(String key, String oldValue, String newValue)
	{
		broadcast(new PropertyEvent(key, oldValue, newValue, false));
	}

	public void noticeIndexedPropertyChange(String keyPrefix, String oldValue, String newValue)
	{
		broadcast(new PropertyEvent(keyPrefix, oldValue, newValue, true));
	}

	/**
	 * Adds the listener; where the properties support it, the listener is first told the current
	 * value of every key.
	 */
	public void addBroadcastListenerWithRewind(final IPropertyEventListener listener)
	{
		// A null listener, or one that is already registered, is ignored.
		if (listener == null || fListeners.contains(listener))
		{
			return;
		}
		fEventPump.execute(new Runnable()
		{
			public void run()
			{
				if (fHandler.IPropertiesHandler_supportsRewind())
				{
					List<PropertyEvent> events = new ArrayList<PropertyEvent>();
					Enumeration keys = fHandler.IPropertiesHandler_getKeys();
					while (keys != null && keys.hasMoreElements())
					{
						// String.valueOf turns a non-String key into text instead of failing a
						// cast.
						String key = String.valueOf(keys.nextElement());
						events.add(new PropertyEvent(key, null, fHandler.IPropertiesHandler_getValue(key), false));
					}
					if (!events.isEmpty())
					{
						// The whole snapshot goes in one call: for {a=1, b=2} the listener gets
						// [a: null -> 1, b: null -> 2].
						deliver(listener, events.toArray(new PropertyEvent[events.size()]));
					}
				}
				// The listener is added only after its rewind, in the same task, so it receives
				// only the changes broadcast after that snapshot.
				fListeners.add(listener);
			}
		});
	}

	public void removeBroadcastListener(final IPropertyEventListener listener)
	{
		fEventPump.execute(new Runnable()
		{
			public void run()
			{
				fListeners.remove(listener);
			}
		});
	}

	private void broadcast(final PropertyEvent event)
	{
		fEventPump.execute(new Runnable()
		{
			public void run()
			{
				for (IPropertyEventListener listener : fListeners)
				{
					deliver(listener, new PropertyEvent[] { event });
				}
			}
		});
	}

	private void deliver(IPropertyEventListener listener, PropertyEvent[] events)
	{
		try
		{
			listener.preferenceValuesChanged(events);
		}
		catch (RuntimeException e)
		{
			// events is never empty here, so events[0] names the first event of the failed call.
			fFeedback.error("Property listener " + listener + " failed on " + events[0], e);
		}
	}
}
