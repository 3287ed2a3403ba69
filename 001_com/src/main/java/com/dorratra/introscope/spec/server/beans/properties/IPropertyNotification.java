package com.dorratra.introscope.spec.server.beans.properties;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * The listener of a property query: told of the properties that were added, removed or changed.
 */
public interface IPropertyNotification
{
	/**
	 * @param events the property events, each carrying its own state
	 */
	public void handlePropertyEvents(PropertyEvent[] events) throws ConnectionException;
}
