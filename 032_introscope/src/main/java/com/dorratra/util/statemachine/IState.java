package com.dorratra.util.statemachine;

/**
 * A state of a StateMachine, which knows the states that may follow it.
 */
public interface IState
{
	public String getName();

	/**
	 * @return whether the machine may go from this state to the other
	 */
	public boolean isFollowState(IState state);

	/**
	 * @return the states that may follow this one
	 */
	public IState[] getFollowStates();
}
