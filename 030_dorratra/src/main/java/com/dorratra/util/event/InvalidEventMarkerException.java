package com.dorratra.util.event;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when journaled data is asked for its state at an event marker it no longer (or never) held,
 * for example one older than its aging window.
 */
public class InvalidEventMarkerException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public InvalidEventMarkerException(ILocalizableMessage userMessage)
	{
		super(userMessage);
	}
}
