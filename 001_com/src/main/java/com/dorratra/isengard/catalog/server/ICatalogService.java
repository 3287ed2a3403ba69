package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanUpdateException;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The catalog of beans, as a message service: beans are added under their instance names and
 * handed to the containers their descriptors name.
 */
public interface ICatalogService extends IMessageService {
	/**
	 * Adds the bean to the catalog and activates it in its container.
	 */
	public void addBean(IsengardBeanDescriptor bean) throws BeanActivationException, CatalogException, ConnectionException;

	/**
	 * Adds each bean; the exception lists the beans that failed.
	 */
	public void addBeans(IsengardBeanDescriptor[] beans) throws CatalogException, ConnectionException;

	/**
	 * Gives the bean of that instance name new instance data.
	 * 
	 * @return what the bean returned for the update
	 */
	public Object updateBean(String instanceName, Object data) throws CatalogException, BeanUpdateException, ConnectionException;

	/**
	 * Removes the bean of that instance name from the catalog and from its container.
	 */
	public void removeBean(String instanceName) throws CatalogException, ConnectionException;

	/**
	 * Removes the beans of those instance names.
	 */
	public void removeBeans(String[] instanceNames) throws CatalogException, ConnectionException;

	/**
	 * @return the beans at the given path and below it
	 */
	public IsengardBeanDescriptor[] query(String query) throws ConnectionException;
}
