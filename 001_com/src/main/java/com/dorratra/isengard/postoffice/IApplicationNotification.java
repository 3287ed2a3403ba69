package com.dorratra.isengard.postoffice;

/**
 * Told by a hub about failures the messaging cannot recover from.
 */
public interface IApplicationNotification {
	/**
	 * Called when delivering a message failed with an exception.
	 */
	public void reportUnrecoverableException(Throwable t);

	/**
	 * Called when the application should be restarted.
	 */
	public void shutdownServer();
}
