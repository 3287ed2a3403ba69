package com.dorratra.isengard.container;

/**
 * Handle to a message service registered for a bean or a client, used to take it down again.
 */
public interface IMessageServiceReference {
	/**
	 * Unbinds the service from the registry and closes it.
	 */
	public void unregister();
}
