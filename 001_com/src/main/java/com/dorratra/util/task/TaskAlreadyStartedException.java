package com.dorratra.util.task;

/**
 * Thrown when a task that runs once is started a second time.
 */
public class TaskAlreadyStartedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TaskAlreadyStartedException(String message)
	{
		super(message);
	}
}
