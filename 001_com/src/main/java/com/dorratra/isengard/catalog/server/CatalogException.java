package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;

/**
 * Thrown when the catalog cannot add, update or remove beans. When several beans were added at
 * once, it carries the descriptors of those that failed.
 */
public class CatalogException extends IsengardException {
	private static final long serialVersionUID = 4417869326416254903L;

	private final IsengardBeanDescriptor[] fFailedBeans;

	public CatalogException(Throwable cause) {
		super(cause);
		fFailedBeans = new IsengardBeanDescriptor[0];
	}

	/**
	 * @param message the description of the failure
	 * @param failedBeans the descriptors of the beans that could not be added
	 */
	public CatalogException(String message, IsengardBeanDescriptor[] failedBeans) {
		super(message);
		fFailedBeans = failedBeans;
	}

	/**
	 * @return the descriptors of the beans that could not be added, empty if none are known
	 */
	public IsengardBeanDescriptor[] getFailedBeans() {
		return fFailedBeans;
	}
}
