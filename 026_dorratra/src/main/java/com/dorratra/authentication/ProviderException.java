/*
 * Defines a checked exception for provider errors, which can be built empty, from a message, or
 * from the message of another throwable.
 */
package com.dorratra.authentication;

/**
 * An exception thrown by Providers
 */

public class ProviderException extends java.lang.Exception {

	static final private long serialVersionUID = -664954596428690601L;

	/*----------------------------------------------------------------------------*/
	public ProviderException() {
		super();
	}

	/*----------------------------------------------------------------------------*/
	public ProviderException(String s) {
		super(s);
	}

	public ProviderException(Throwable t) {
		// Only the message text of t is kept, not t itself; a null t throws NullPointerException
		// here.
		super(t.getMessage());
	}

}
