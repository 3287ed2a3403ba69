package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a message is queued at a post office that the destination address does not belong to.
 */
public class InvalidPostOfficeException extends IsengardException {
	private static final long serialVersionUID = 2284035577063934815L;

	/**
	 * @param destination the address that was given
	 * @param postOffice the post office it was given to
	 */
	public InvalidPostOfficeException(Address destination, PostOfficeSpecifier postOffice) {
		super("Address " + destination + " does not belong to post office " + postOffice);
	}
}
