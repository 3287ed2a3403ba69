package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when an interface cannot be used for Isengard calls: it does not extend the required base
 * interface, or one of its methods does not declare ConnectionException.
 */
public class InvalidIsengardInterface extends IsengardException {
	private static final long serialVersionUID = 2409675103950221530L;

	public InvalidIsengardInterface(String message) {
		super(message);
	}
}
