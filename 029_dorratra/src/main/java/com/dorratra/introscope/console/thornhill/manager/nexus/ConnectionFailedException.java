package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * The Class ConnectionFailedException.
 */
public class ConnectionFailedException extends ALocalizableException {

	/** The serialVersionUID of this class. */
	private static final long serialVersionUID = 8787128512571453377L;

	/**
	 * Instantiates a new connection failed exception.
	 * 
	 * @param aCause
	 *            the cause
	 * @param anInnerException
	 *            the localizable message
	 */
	public ConnectionFailedException(Throwable aCause,
			ILocalizableMessage anInnerException) {
		// Use this form when the failure comes from another exception, so that exception can be
		// passed on as the cause.
		super(aCause, anInnerException);
	}

	/**
	 * Instantiates a new connection failed exception.
	 * 
	 * @param anInnerException
	 *            the localizable message
	 */
	public ConnectionFailedException(ILocalizableMessage anInnerException) {
		// Use this form when there is no underlying throwable; the localizable message alone
		// describes the failure.
		super(anInnerException);
	}

}
