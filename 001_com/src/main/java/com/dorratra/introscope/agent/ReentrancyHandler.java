package com.dorratra.introscope.agent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Lets a thread into a piece of agent work only once at a time, so that work which triggers
 * itself (an exception thrown while an exception is traced, for example) is not repeated.
 */
public class ReentrancyHandler
{
	private final Set<Thread> fThreadsInside = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Thread, Boolean>()));

	/**
	 * Enters the thread if it is not inside already.
	 * @param thread the thread that wants to enter
	 * @return true if the thread entered and must call {@link #leave(Thread)} afterwards, false if
	 * it was inside already
	 */
	public boolean allowsEntry(Thread thread)
	{
		return fThreadsInside.add(thread);
	}

	/**
	 * @param thread a thread that entered through {@link #allowsEntry(Thread)}
	 */
	public void leave(Thread thread)
	{
		fThreadsInside.remove(thread);
	}
}
