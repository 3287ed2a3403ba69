package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.postoffice.Address;

/**
 * The control service of a {@link MessageStreamPublisher}, through which subscribers come and go.
 */
public interface IMessageStreamPublisherService extends IMessageService {
	/**
	 * @return the name of the interface the stream publishes
	 */
	public String getInterfaceName() throws ConnectionException;

	/**
	 * Adds the address to the subscribers.
	 * 
	 * @return the state the publisher hands a new subscriber, or null
	 */
	public Object subscribeToStream(Address address) throws ConnectionException;

	public void unsubscribeToStream(Address address) throws ConnectionException;
}
