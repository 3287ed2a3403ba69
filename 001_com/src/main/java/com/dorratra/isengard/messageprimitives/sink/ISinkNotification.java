package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.postoffice.Address;

/**
 * Told by a {@link MessageSink} when a publisher starts or stops.
 */
public interface ISinkNotification {
	/**
	 * @param sinkPublisher the address the publisher sends from
	 * @return the handler that receives this publisher's calls
	 */
	public IMessageSink sinkPublisherStarted(Address sinkPublisher);

	public void sinkPublisherStopped(Address sinkPublisher);
}
