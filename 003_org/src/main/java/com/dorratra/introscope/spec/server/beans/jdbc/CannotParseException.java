package com.dorratra.introscope.spec.server.beans.jdbc;

import java.sql.SQLException;

/**
 * This exception is thrown when the source does not follow the SQL description correctly.
 *
 */
public class CannotParseException extends SQLException
{	
	private static final long serialVersionUID = 3977015128510379058L;

	public CannotParseException ()
	{
		super ();
	}

	public CannotParseException (String reason)
	{
		super (reason);
	}

	public CannotParseException (String reason, String SQLState)
	{
		super (reason, SQLState);
	}

	public CannotParseException (String reason, String SQLState, int vendorCode)
	{
		super (reason, SQLState, vendorCode);
	}

}
