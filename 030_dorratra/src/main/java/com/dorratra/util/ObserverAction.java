package com.dorratra.util;

/**
 * What an {@link ObserverTracker} does to each of its observers.
 */
public abstract class ObserverAction
{
	/**
	 * @param observer the observer to act on
	 * @param argument the argument given to {@link ObserverTracker#forEachObserverDo}
	 */
	public abstract void doAction(Object observer, Object argument);
}
