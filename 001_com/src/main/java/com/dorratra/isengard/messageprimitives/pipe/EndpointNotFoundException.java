package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when the other end of a pipe or callback cannot be reached, or the callback is already
 * closed.
 */
public class EndpointNotFoundException extends IsengardException {
	private static final long serialVersionUID = 1871356028317302551L;

	public EndpointNotFoundException() {
		super();
	}
}
