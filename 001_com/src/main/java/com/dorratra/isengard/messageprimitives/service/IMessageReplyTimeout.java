package com.dorratra.isengard.messageprimitives.service;

/**
 * Decides how long a service client waits for each reply. It is asked again after every wait that
 * ends without a reply; a negative value stops the waiting.
 */
public interface IMessageReplyTimeout {
	/**
	 * @return the time in milliseconds to wait next
	 */
	public long getNextTimeout();
}
