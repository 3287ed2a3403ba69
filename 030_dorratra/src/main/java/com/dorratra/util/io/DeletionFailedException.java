package com.dorratra.util.io;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a file or folder could not be deleted.
 */
public class DeletionFailedException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public DeletionFailedException(ILocalizableMessage message)
	{
		super(message);
	}
}
