package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.postoffice.Address;

/**
 * The control service of a {@link MessageSink}, through which publishers start and stop.
 */
public interface IMessageSinkService extends IMessageService {
	/**
	 * @param fromAddress where the data will be published from
	 * @return where the data is to be sent
	 */
	public Address startPublishing(Address fromAddress) throws ConnectionException;

	/**
	 * @param fromAddress where the data was published from
	 */
	public void stopPublishing(Address fromAddress) throws ConnectionException;
}
