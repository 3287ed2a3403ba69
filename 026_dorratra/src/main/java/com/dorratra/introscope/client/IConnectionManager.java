package com.dorratra.introscope.client;

import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ICloseable;

/**
 * A generic interface to allow clients to connect to an Isengard server.
 */
public interface IConnectionManager {

	/**
	 * Get the ServerInstanceLocator for the connected server.
	 * @return ServerInstanceLocator for the server.
	 */
	public ServerInstanceLocator getServerInstanceLocator();

	/**
	 * Returns the main post office of the current connection. AConnectionManager throws
	 * ServerNotAvailableException when it is not connected, and takes the post office from its
	 * current IsengardClient.
	 */
	public PostOffice getMainPO() throws ServerNotAvailableException;

	/**
	 * Returns the bean container that this connection manager uses when it
	 * connects to the server.
	 * 
	 * @return the bean container used by this connection
	 */
	public BeanContainerCore getBeanContainer() throws ServerNotAvailableException;

	/**
	 * Indicates whether or not we're connected to the server.
	 * 
	 * @return true if connected, otherwise false
	 */
	public boolean isConnected();

	/**
	 * Add a connection listener. Says nothing of whether this implementation
	 * fires one or multiple threads, or whether it fires at all if the
	 * connection is already established.
	 * 
	 * @param listener
	 *            The listener to add
	 * @return a Closeable that you can call close on to remove this listener
	 */
	public ICloseable addConnectionListener(AConnectionListener listener);

	/**
	 * Remove connection listener
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public void removeConnectionListener(AConnectionListener listener);

}
