package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The message service of a bean container, registered under the container's name. The catalog
 * uses it to place beans in the container and take them out.
 */
public interface IContainerControlService extends IMessageService {
	/**
	 * Activates the bean in this container, replacing a bean of the same instance name.
	 */
	public void addBean(IsengardBeanDescriptor bean) throws BeanActivationException, ConnectionException;

	/**
	 * Passes new instance data to the bean.
	 * 
	 * @return what the bean returned for the update
	 */
	public Object updateBean(IsengardBeanDescriptor bean, Object data) throws BeanUpdateException, ConnectionException;

	/**
	 * Passivates the bean and drops it from this container.
	 */
	public void removeBean(IsengardBeanDescriptor bean) throws ConnectionException;

	/**
	 * Passivates every bean of this container.
	 */
	public void shutdownContainer() throws ConnectionException;
}
