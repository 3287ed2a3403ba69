package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a bean cannot take the instance data it was given.
 */
public class BeanUpdateException extends IsengardException {
	private static final long serialVersionUID = -1962280290963290655L;

	public BeanUpdateException(Throwable cause) {
		super(cause);
	}
}
