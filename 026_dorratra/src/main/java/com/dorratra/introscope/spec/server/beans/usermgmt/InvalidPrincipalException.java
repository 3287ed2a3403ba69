/*
 * UserMgmtException raised for an invalid user or group name.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.text.MessageFormat;

/**
 * Invalid user/group name
 *
 *
 **/
public class InvalidPrincipalException extends UserMgmtException
{
	private static final long serialVersionUID = 1L;
	
	public InvalidPrincipalException(String message) {
		super(message);
	}

	public InvalidPrincipalException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * Builds the message with MessageFormat, so ("No user {0}", "bob") yields "No user bob".
	 */
	public InvalidPrincipalException(String message, Object... args) {
		super(MessageFormat.format(message, args));
	}
	
}
