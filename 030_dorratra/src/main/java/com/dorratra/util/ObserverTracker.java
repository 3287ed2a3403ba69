package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps a set of observers and runs an action on each of them. The action runs on a snapshot,
 * so observers may be added or removed while it runs; an observer whose action throws is logged
 * and the others are still told.
 */
public class ObserverTracker
{
	private final IModuleFeedbackChannel fFeedback;
	private final Set fObservers;

	/**
	 * Observers are told in the order they were added.
	 */
	public ObserverTracker(IModuleFeedbackChannel feedback)
	{
		this(feedback, new LinkedHashSet());
	}

	/**
	 * @param observers the (empty) set that holds the observers; its order is the order they are
	 *        told in
	 */
	public ObserverTracker(IModuleFeedbackChannel feedback, Set observers)
	{
		fFeedback = feedback;
		fObservers = observers;
	}

	/**
	 * @return false if the observer was there already
	 */
	public synchronized boolean addObserver(Object observer)
	{
		return fObservers.add(observer);
	}

	/**
	 * @return false if the observer was not there
	 */
	public synchronized boolean removeObserver(Object observer)
	{
		return fObservers.remove(observer);
	}

	public synchronized int getObserverCount()
	{
		return fObservers.size();
	}

	/**
	 * Runs the action on each observer.
	 */
	public void forEachObserverDo(ObserverAction action, Object argument)
	{
		Object[] observers;
		synchronized (this)
		{
			observers = fObservers.toArray();
		}
		for (int i = 0; i < observers.length; i++)
		{
			try
			{
				action.doAction(observers[i], argument);
			}
			catch (RuntimeException e)
			{
				if (fFeedback != null)
				{
					fFeedback.error("Observer " + observers[i] + " failed: " + e, e);
				}
			}
		}
	}
}
