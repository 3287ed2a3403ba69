/*
 * UserMgmtException variant whose varargs constructor builds its message with MessageFormat.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.text.MessageFormat;

public class NoPermissioningRealmException extends UserMgmtException {
	private static final long serialVersionUID = 1L;

	public NoPermissioningRealmException(String message) {
		super(message);
	}

	public NoPermissioningRealmException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A call with one Throwable argument resolves to the cause constructor, not to this formatting
	 * one.
	 */
	public NoPermissioningRealmException(String message, Object... args) {
		super(MessageFormat.format(message, args));
	}

}
