package com.dorratra.introscope.client;

import com.dorratra.util.ICloseable;

/**
 * Closeable implementation that you can get from an {@link IConnectionManager} when you add
 * an {@link AConnectionListener}.  Calling close on this implementation removes the listener
 * from the connection manager. 
 */
public class ConnectionListenerRemovalCloseable implements ICloseable {

	public ConnectionListenerRemovalCloseable(IConnectionManager connectionManager, AConnectionListener connectionListener) {
		fConnectionManager = connectionManager;
		fConnectionListener = connectionListener;
	}
	
	/**
	 * Goes through the manager rather than the list, so it works with any IConnectionManager
	 * implementation.
	 */
	public void close() {
		fConnectionManager.removeConnectionListener(fConnectionListener);
	}

	private final IConnectionManager fConnectionManager;
	
	private final AConnectionListener fConnectionListener;
}
