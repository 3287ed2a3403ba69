/*
 * Extends IndexedProperties so that each put or remove of a String key that alters the stored
 * value becomes a PropertyEvent through a PropertyChangeNotifier. The anonymous handler gives the
 * notifier read access to the current keys and values, which it uses to replay every held value to
 * listeners added with rewind.
 */
package com.dorratra.util.properties;

import com.dorratra.util.event.EventPump;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;

/**
 * Properties that tell their listeners of every value set or removed. Listeners added with rewind
 * are first told every value held.
 */
public class NotifyingIndexedProperties extends IndexedProperties
{
	private final PropertyChangeNotifier fNotifier;

	public NotifyingIndexedProperties(IModuleFeedbackChannel feedback, EventPump eventPump)
	{
		fNotifier = new PropertyChangeNotifier(feedback, eventPump, new IPropertiesHandler()
		{
			public boolean IPropertiesHandler_supportsRewind()
			{
				return true;
			}

			public Enumeration IPropertiesHandler_getKeys()
			{
				// Holding this object's lock keeps the synchronized put and remove from changing
				// the table while the key snapshot is taken.
				synchronized (NotifyingIndexedProperties.this)
				{
					return Collections.enumeration(stringPropertyNames());
				}
			}

			public String IPropertiesHandler_getValue(String key)
			{
				return getProperty(key);
			}
		});
	}

	public synchronized Object put(Object key, Object value)
	{
		Object previous = super.put(key, value);
		// fNotifier is null only while the superclass constructor runs, so puts made then go
		// unreported; setting a key to an equal value also sends nothing.
		if (fNotifier != null && key instanceof String && !Objects.equals(previous, value))
		{
			// Non-String values are reported as null.
			fNotifier.noticePropertyChange((String) key, previous instanceof String ? (String) previous : null, value instanceof String ? (String) value : null);
		}
		return previous;
	}

	public synchronized Object remove(Object key)
	{
		Object previous = super.remove(key);
		// Removing a key that is absent returns null, so no event is sent.
		if (previous != null && key instanceof String)
		{
			fNotifier.noticePropertyChange((String) key, previous instanceof String ? (String) previous : null, null);
		}
		return previous;
	}

	public void addBroadcastListenerWithRewind(IPropertyEventListener listener)
	{
		fNotifier.addBroadcastListenerWithRewind(listener);
	}

	public void removeBroadcastListener(IPropertyEventListener listener)
	{
		fNotifier.removeBroadcastListener(listener);
	}
}
