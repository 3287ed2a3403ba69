/*
 * Stand-in for the SAP NetWeaver service framework's failure (com.sap.engine.frame.ServiceException)
 * that a service frame throws when it cannot start.
 */
package com.sap.engine.frame;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
