package com.dorratra.isengard.service.subscription.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.registry.RegistryEntry;

/**
 * A subscription to the streams whose names match a pattern: the stream subscription service
 * calls it as matching streams come and go.
 */
public interface IStreamSubscription extends IMessageService {
	/**
	 * @param name the name of the stream
	 * @param properties the registry entry of the stream
	 */
	public void StreamAvailable(String name, RegistryEntry properties) throws ConnectionException;

	public void StreamUnavailable(String name, RegistryEntry properties) throws ConnectionException;
}
