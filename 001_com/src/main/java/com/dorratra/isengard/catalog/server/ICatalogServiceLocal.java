package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.container.BeanActivationException;

/**
 * Catalog calls that only the local process makes.
 */
public interface ICatalogServiceLocal {
	/**
	 * Adds a bean of the given class, with the descriptor the class gives itself.
	 */
	public void addClassBean(Class beanClazz) throws CatalogException, BeanActivationException;

	/**
	 * Takes every bean out of its container and empties the catalog.
	 */
	public void passivateBeans();
}
