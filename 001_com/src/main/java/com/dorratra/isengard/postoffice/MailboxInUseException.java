package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a mailbox is registered under a number that another mailbox of the post office holds.
 */
public class MailboxInUseException extends IsengardException {
	private static final long serialVersionUID = -7660392213617307035L;

	public MailboxInUseException() {
		super("Mailbox number already in use");
	}
}
