/*
 * Checked exception raised when a bean cannot be created, initialised or started; the constructor
 * taking a descriptor and a cause puts the descriptor's text into the message, so the failing bean
 * is named in logs.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;

public class BeanActivationException extends IsengardException {
	private static final long serialVersionUID = 3781269816840335409L;

	public BeanActivationException() {
		super();
	}

	public BeanActivationException(String errorMessage) {
		super(errorMessage);
	}

	public BeanActivationException(Throwable t) {
		super(t);
	}
	
	public BeanActivationException(IsengardBeanDescriptor bean, Throwable t) {
		super("Error activating bean: " + bean, t);
	}

	public BeanActivationException(String message, Throwable t) {
		super(message, t);
	}
}
