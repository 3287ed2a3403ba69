package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.IsengardError;

/**
 * Thrown when a post office is added to a hub that already holds one of the same name.
 */
public class PostOfficeAlreadyExistsError extends IsengardError {
	private static final long serialVersionUID = -3793466851519925771L;

	public PostOfficeAlreadyExistsError(String message) {
		super(message);
	}
}
