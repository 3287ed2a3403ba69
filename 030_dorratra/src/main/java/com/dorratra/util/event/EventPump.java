package com.dorratra.util.event;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * One thread that hands events to the listeners of listener trackers, and runs other work, strictly in
 * the order it was posted. Each posting draws the next event marker, so the markers of the events follow
 * the order in which they are handed out; data that journals its states by marker can then be read, by
 * a listener handling an event, as it was when that event was posted.
 * <p>
 * Listeners are added and removed through the pump too, so a listener sees exactly the events posted
 * after its addition was posted.
 */
public class EventPump implements Executor, com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor
{
	private final String fName;

	private final IModuleFeedbackChannel fFeedback;

	private final DefaultStableEventMarkerTracker fStableEventMarkerTracker;

	private final LinkedList<Task> fQueue = new LinkedList<Task>();

	private final Thread fThread;

	private long fNextSequenceNumber;

	private boolean fClosed;

	public EventPump(String name, IModuleFeedbackChannel feedback, DefaultStableEventMarkerTracker stableEventMarkerTracker)
	{
		fName = name;
		fFeedback = feedback;
		fStableEventMarkerTracker = stableEventMarkerTracker;
		fNextSequenceNumber = stableEventMarkerTracker.getLastStableEventMarker().getSequenceNumber() + 1;
		fThread = new Thread(new Runnable()
		{
			public void run()
			{
				pump();
			}
		}, name);
		fThread.setDaemon(true);
		fThread.start();
	}

	/**
	 * @return the marker of the last event or work completely handed out: every event still to come
	 *         has a later marker
	 */
	public EventMarker getLastStableEventMarker()
	{
		return fStableEventMarkerTracker.getLastStableEventMarker();
	}

	/**
	 * Hands the event to every listener of the tracker.
	 *
	 * @return the event's marker
	 */
	public EventMarker postBroadcastEvent(final ListenerTracker tracker, final AListenerEvent event)
	{
		return post(new Task(event)
		{
			void run(EventMarker eventMarker)
			{
				tracker.broadcast(event);
			}
		});
	}

	/**
	 * Posts an event that follows from another (posted by a listener or by data that changed while an
	 * event was handled), and hands it to every listener of the tracker.
	 *
	 * @return the event's marker: the caller journals the state that goes with the event under it
	 */
	public EventMarker postBroadcastSlaveEvent(ListenerTracker tracker, AListenerEvent event)
	{
		return postBroadcastEvent(tracker, event);
	}

	/**
	 * Hands the event to one listener of the tracker.
	 *
	 * @return the event's marker
	 */
	public EventMarker postTargetedEvent(final ListenerTracker tracker, final ITrackableListener listener, final AListenerEvent event)
	{
		return post(new Task(event)
		{
			void run(EventMarker eventMarker)
			{
				tracker.target(listener, event);
			}
		});
	}

	/**
	 * Posts an event that follows from another, and hands it to one listener of the tracker.
	 *
	 * @return the event's marker
	 */
	public EventMarker postTargetedSlaveEvent(ListenerTracker tracker, ITrackableListener listener, AListenerEvent event)
	{
		return postTargetedEvent(tracker, listener, event);
	}

	public void postAddBroadcastListener(final ListenerTracker tracker, final ITrackableListener listener)
	{
		post(new Task(null)
		{
			void run(EventMarker eventMarker)
			{
				tracker.addListener(listener);
			}
		});
	}

	/**
	 * Adds the listener, then hands it (it alone) the initial event, such as one that tells it the whole
	 * set changed.
	 */
	public void postAddBroadcastListener(ListenerTracker tracker, ITrackableListener listener, AListenerEvent initialEvent)
	{
		synchronized (fQueue)
		{
			postAddBroadcastListener(tracker, listener);
			postTargetedEvent(tracker, listener, initialEvent);
		}
	}

	public void postRemoveBroadcastListener(final ListenerTracker tracker, final ITrackableListener listener)
	{
		post(new Task(null)
		{
			void run(EventMarker eventMarker)
			{
				tracker.removeListener(listener);
			}
		});
	}

	/**
	 * Runs the work on the pump's thread, in turn with the events, handing it the marker of its
	 * posting.
	 */
	public void invokeLater(final IEventMarkedRunnable runnable)
	{
		post(new Task(null)
		{
			void run(EventMarker eventMarker)
			{
				runnable.IEventMarkedRunnable_run(eventMarker);
			}
		});
	}

	/**
	 * Runs the work on the pump's thread, in turn with the events.
	 */
	public void execute(final Runnable runnable)
	{
		post(new Task(null)
		{
			void run(EventMarker eventMarker)
			{
				runnable.run();
			}
		});
	}

	/**
	 * Stops the pump: work already posted is still done, later postings are dropped.
	 */
	public void close()
	{
		synchronized (fQueue)
		{
			fClosed = true;
			fQueue.notifyAll();
		}
	}

	private EventMarker post(Task task)
	{
		synchronized (fQueue)
		{
			EventMarker eventMarker = new EventMarker(fNextSequenceNumber++, System.currentTimeMillis());
			if (fClosed)
			{
				fFeedback.debug(fName + " is closed; dropped " + (task.fEvent == null ? "work" : task.fEvent.toString()));
				return eventMarker;
			}
			task.fEventMarker = eventMarker;
			if (task.fEvent != null)
			{
				task.fEvent.setEventMarker(eventMarker);
			}
			fQueue.add(task);
			fQueue.notifyAll();
			return eventMarker;
		}
	}

	private void pump()
	{
		while (true)
		{
			Task task;
			synchronized (fQueue)
			{
				while (fQueue.isEmpty() && !fClosed)
				{
					try
					{
						fQueue.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				if (fQueue.isEmpty())
				{
					return;
				}
				task = fQueue.removeFirst();
			}
			try
			{
				task.run(task.fEventMarker);
			}
			catch (RuntimeException e)
			{
				fFeedback.error(fName + ": posted work failed", e);
			}
			catch (Error e)
			{
				fFeedback.error(fName + ": posted work failed", e);
			}
			fStableEventMarkerTracker.noticeStableEventMarker(task.fEventMarker);
		}
	}

	/**
	 * One posting: an event for listeners, a change of listeners, or other work.
	 */
	private static abstract class Task
	{
		final AListenerEvent fEvent;

		EventMarker fEventMarker;

		Task(AListenerEvent event)
		{
			fEvent = event;
		}

		abstract void run(EventMarker eventMarker);
	}
}
