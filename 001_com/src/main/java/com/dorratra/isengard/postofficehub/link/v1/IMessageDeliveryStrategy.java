package com.dorratra.isengard.postofficehub.link.v1;

import java.io.IOException;

/**
 * How a transport reads and writes its messages once the connection is set up.
 */
public interface IMessageDeliveryStrategy {
	/**
	 * Starts the delivery; returns once both directions are established.
	 * 
	 * @param inputThreadName the name of the thread that reads incoming messages
	 * @param outputThreadName the name of the thread that writes outgoing messages
	 * @param isOutgoingConnection true on the side that opened the connection
	 */
	public void setUp(String inputThreadName, String outputThreadName, boolean isOutgoingConnection) throws IOException;

	/**
	 * Stops the delivery.
	 */
	public void tearDown();
}
