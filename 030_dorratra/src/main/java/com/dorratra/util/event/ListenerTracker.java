package com.dorratra.util.event;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one kind of event, which an event pump hands events to. Listeners must be of the
 * listener type the tracker was made for.
 */
public class ListenerTracker
{
	/** Every tracker alive, for debugLogAll. */
	private static final Map<ListenerTracker, Boolean> sTrackers = Collections.synchronizedMap(new WeakHashMap<ListenerTracker, Boolean>());

	private final IModuleFeedbackChannel fFeedback;

	private final String fName;

	private final Class fListenerType;

	private final List<ITrackableListener> fListeners = new CopyOnWriteArrayList<ITrackableListener>();

	public ListenerTracker(IModuleFeedbackChannel feedback, String name, Class listenerType)
	{
		fFeedback = feedback;
		fName = name;
		fListenerType = listenerType;
		sTrackers.put(this, Boolean.TRUE);
	}

	public String getName()
	{
		return fName;
	}

	public void addListener(ITrackableListener listener)
	{
		if (!fListenerType.isInstance(listener))
		{
			fFeedback.error(fName + ": " + listener.getTrackableListenerName() + " is no " + fListenerType.getName() + "; not added");
			return;
		}
		if (!fListeners.contains(listener))
		{
			fListeners.add(listener);
		}
	}

	public void removeListener(ITrackableListener listener)
	{
		fListeners.remove(listener);
	}

	public int getListenerCount()
	{
		return fListeners.size();
	}

	/**
	 * Hands the event to every listener held now; a listener's failure is logged and does not keep
	 * the event from the others.
	 */
	public void broadcast(AListenerEvent event)
	{
		for (ITrackableListener listener : fListeners)
		{
			target(listener, event);
		}
	}

	/**
	 * Hands the event to one listener.
	 */
	public void target(ITrackableListener listener, AListenerEvent event)
	{
		try
		{
			listener.handleEvent(event);
		}
		catch (BadEventException e)
		{
			fFeedback.error(fName + ": " + listener.getTrackableListenerName() + " rejected " + event, e);
		}
		catch (RuntimeException e)
		{
			fFeedback.error(fName + ": " + listener.getTrackableListenerName() + " failed on " + event, e);
		}
	}

	/**
	 * Logs every tracker alive with its listeners, at info level.
	 */
	public static void debugLogAll(IModuleFeedbackChannel feedback)
	{
		ListenerTracker[] trackers;
		synchronized (sTrackers)
		{
			trackers = sTrackers.keySet().toArray(new ListenerTracker[0]);
		}
		for (ListenerTracker tracker : trackers)
		{
			StringBuilder line = new StringBuilder(tracker.fName).append(": ").append(tracker.fListeners.size()).append(" listener(s)");
			for (ITrackableListener listener : tracker.fListeners)
			{
				line.append("\n  ").append(listener.getTrackableListenerName());
			}
			feedback.info(line.toString());
		}
	}
}
