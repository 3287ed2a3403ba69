package com.dorratra.util.encryption;

import com.dorratra.util.exception.AChainingException;

/**
 * Exception indicating crypto issue(s).
 */
public class CryptoException extends AChainingException {
	private static final long serialVersionUID = -828418618138536208L;

	
	/**
	 * Creates an instance of CryptoException with the given message
	 * and the throwable that caused this exception.
	 * @param message a string message informing the user on the
	 * reasons for the exception being thrown.
	 * @param ex the throwable that caused the exception
	 */
	public CryptoException(String message, Throwable ex) {
		super(message, ex);
	}

	public CryptoException(Throwable ex) {
		super(ex);
	}
}
