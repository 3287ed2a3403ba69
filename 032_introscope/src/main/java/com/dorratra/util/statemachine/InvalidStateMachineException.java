package com.dorratra.util.statemachine;

/**
 * Thrown when a state machine is built from states that do not fit together.
 */
public class InvalidStateMachineException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidStateMachineException(String message)
	{
		super(message);
	}
}
