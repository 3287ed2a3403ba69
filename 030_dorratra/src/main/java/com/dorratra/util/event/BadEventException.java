package com.dorratra.util.event;

/**
 * Thrown by a listener that is handed an event it does not know how to handle.
 */
public class BadEventException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final transient AListenerEvent fEvent;

	public BadEventException(AListenerEvent event)
	{
		super("Unexpected event: " + event);
		fEvent = event;
	}

	/**
	 * @return the event that could not be handled
	 */
	public AListenerEvent getEvent()
	{
		return fEvent;
	}
}
