package com.dorratra.isengard.postofficehub.auth;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown by the server's authentication when the group a hub names is unknown.
 */
public class InvalidGroupNameException extends IsengardException {
	private static final long serialVersionUID = 4394163380826962421L;

	public InvalidGroupNameException(String message) {
		super(message);
	}
}
