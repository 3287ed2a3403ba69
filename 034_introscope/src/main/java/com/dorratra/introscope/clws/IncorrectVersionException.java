/*
 * Checked exception with no message or cause, signalling an incorrect version.
 */
package com.dorratra.introscope.clws;

public class IncorrectVersionException extends Exception {

	private static final long serialVersionUID = 1471889776577180610L;

	public IncorrectVersionException() {
		super();
	}
	
}
