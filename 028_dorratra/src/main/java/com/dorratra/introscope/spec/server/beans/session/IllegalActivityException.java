package com.dorratra.introscope.spec.server.beans.session;

import com.dorratra.util.exception.AChainingException;

/**
 * This is an exception that should be thrown whenever an illegal activity tries to happen.
 * It indicates that someone is trying do to stuff that they're not allowed to to.
 *
 */
public class IllegalActivityException extends AChainingException {

	private static final long serialVersionUID = 8923293703362127315L;

	
	public IllegalActivityException(String message)
	{
		super (message);
	}
}
