package com.dorratra.introscope.soa.dependencymap;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's dependency map service: the map of which vertices (services, operations) call
 * which.
 */
public interface IDependencyMap extends IMessageService
{
	/**
	 * @return whether the map changed after the given time (a map's timestamp, or 0)
	 */
	boolean hasDependencyMapChanged(long sinceTimestamp) throws ConnectionException;

	/**
	 * @return the map as it is now, or null when there is none
	 */
	DirectedGraph getDependencyMap() throws ConnectionException;
}
