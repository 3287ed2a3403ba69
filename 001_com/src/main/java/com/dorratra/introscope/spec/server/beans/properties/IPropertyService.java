package com.dorratra.introscope.spec.server.beans.properties;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's service that answers the values of its configuration properties to clients.
 */
public interface IPropertyService extends IMessageService
{
	/**
	 * @return the property's value, or null if the server has none
	 */
	public String getProperty(String propertyName) throws ConnectionException;

	/**
	 * @return the property's value, or defaultValue if the server has none
	 */
	public String getProperty(String propertyName, String defaultValue) throws ConnectionException;
}
