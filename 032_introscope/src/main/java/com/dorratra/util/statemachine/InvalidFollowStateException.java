package com.dorratra.util.statemachine;

/**
 * Thrown when a state machine is asked to go to a state that may not follow its current one.
 */
public class InvalidFollowStateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidFollowStateException(String message)
	{
		super(message);
	}
}
