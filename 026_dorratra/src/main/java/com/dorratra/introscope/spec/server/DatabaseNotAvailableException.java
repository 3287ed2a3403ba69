package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * An exception indicating that a request could not be fulfilled because the database is not available.
 */
public class DatabaseNotAvailableException extends ESEException
{	
	
	
	
	private static final long serialVersionUID = -5254254660364933623L;


	/**
	 * Creates a database not available exception.
	 */
	public DatabaseNotAvailableException()
	{
		// Both constructors use the same localizable key. The string form only adds an internal
		// message.
		super(new SimpleLocalizableMessage("Database_Not_Available_Error")); //$NON-NLS-1$
	}

	/**
	 * Creates a database not available exception.
	 */
	public DatabaseNotAvailableException(String internalMessage)
	{
		super(internalMessage, new SimpleLocalizableMessage("Database_Not_Available_Error")); //$NON-NLS-1$
	}
	
	
}
