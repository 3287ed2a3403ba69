package com.dorratra.util.extension;

/**
 * Thrown by an extension that cannot start yet because something it needs (another extension's
 * service) is not there; it may be started again after the others.
 */
public class UnresolvedExtensionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnresolvedExtensionException(String message)
	{
		super(message);
	}

	public UnresolvedExtensionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
