package com.dorratra.util.statemachine;

import java.util.Arrays;
import java.util.List;

/**
 * A machine in one of a set of states at a time, which goes from one state only to the states that
 * may follow it.
 */
public class StateMachine
{
	private final List<IState> fStates;

	private IState fState;

	/**
	 * @throws InvalidStateMachineException if there are no states, the initial state is not among
	 *             them, or a state may be followed by one that is not among them
	 */
	public StateMachine(IState[] states, IState initialState) throws InvalidStateMachineException
	{
		if (states == null || states.length == 0)
		{
			throw new InvalidStateMachineException("A state machine needs at least one state");
		}
		fStates = Arrays.asList(states.clone());
		if (!fStates.contains(initialState))
		{
			throw new InvalidStateMachineException("The initial state " + initialState + " is not a state of the machine");
		}
		for (IState state : fStates)
		{
			for (IState follow : state.getFollowStates())
			{
				if (!fStates.contains(follow))
				{
					throw new InvalidStateMachineException("State " + state + " may be followed by " + follow + ", which is not a state of the machine");
				}
			}
		}
		fState = initialState;
	}

	public synchronized IState getState()
	{
		return fState;
	}

	/**
	 * @throws InvalidFollowStateException if the state may not follow the current one
	 */
	public synchronized void setState(IState state) throws InvalidFollowStateException
	{
		if (!fState.isFollowState(state))
		{
			throw new InvalidFollowStateException("State " + state + " may not follow " + fState);
		}
		fState = state;
	}
}
