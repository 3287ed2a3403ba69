/*
 * Signals a login refused as a duplicate, caught wherever LoginFailedException is.
 */
package com.dorratra.introscope.spec.server.user;

/**
 * A <code>LoginFailedException</code> thrown for a duplicate login.
 *
 */
public class DuplicateLoginException extends LoginFailedException
{

	private static final long serialVersionUID = -1285492856416357644L;

	public DuplicateLoginException()
	{
		// The parent wraps this empty text in a LocalizedMessage.
		super("");
	}

	public DuplicateLoginException(String message)
	{
		super(message);
	}

}
