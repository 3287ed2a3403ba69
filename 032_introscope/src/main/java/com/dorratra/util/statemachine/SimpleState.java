package com.dorratra.util.statemachine;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named state whose follow states are added one by one.
 */
public class SimpleState implements IState
{
	private final String fName;

	private final Set<IState> fFollowStates = new LinkedHashSet<IState>();

	public SimpleState(String name)
	{
		fName = name;
	}

	public String getName()
	{
		return fName;
	}

	/**
	 * Lets the machine go from this state to the given one.
	 */
	public synchronized void setFollowState(IState state)
	{
		fFollowStates.add(state);
	}

	public synchronized boolean isFollowState(IState state)
	{
		return fFollowStates.contains(state);
	}

	public synchronized IState[] getFollowStates()
	{
		return fFollowStates.toArray(new IState[fFollowStates.size()]);
	}

	public String toString()
	{
		return fName;
	}
}
