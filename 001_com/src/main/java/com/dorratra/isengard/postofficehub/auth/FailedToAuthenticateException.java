package com.dorratra.isengard.postofficehub.auth;

import java.io.IOException;

/**
 * Thrown when the server refuses the group name or credential a hub connects with. The message is
 * the reason the server gave.
 */
public class FailedToAuthenticateException extends IOException {
	private static final long serialVersionUID = -1520449227356447713L;

	public FailedToAuthenticateException(String message) {
		super(message);
	}
}
