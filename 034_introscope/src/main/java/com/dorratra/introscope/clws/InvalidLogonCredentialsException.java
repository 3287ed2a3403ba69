/*
 * Checked exception that carries a caller-supplied message and no cause.
 */
package com.dorratra.introscope.clws;

public class InvalidLogonCredentialsException extends Exception {

	private static final long serialVersionUID = -776316105376589001L;

	public InvalidLogonCredentialsException(String msg) {
		super(msg);
	}

}
