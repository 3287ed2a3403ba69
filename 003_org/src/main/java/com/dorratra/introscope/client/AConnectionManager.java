package com.dorratra.introscope.client;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.permission.PermissionTypeFactory;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ICloseable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * The base class of clients that connect to an EM and provide 
 * access to the EM's services.
 */

public class AConnectionManager implements IConnectionManager
{
	/**
	 * The list of connection listeners.
	 */
	protected final ConnectionListenerList fConnectionListeners;

	/**
	 * The link that connects the client to the EM.
	 */
	private IsengardClient fIsengardClient;
	
	/**
	 * The sink for diagnostic and usage feedback.
	 */
	private final IModuleFeedbackChannel fModuleFeedback;
	/**
	 * This loader is passed to each new IsengardClient in connect. Changing it through
	 * setClassLoader only affects later connects, not a link that is already open.
	 */
	private ClassLoader fClassLoader;

	/**
	 * The EM instance to which the client is (or was) connected.
	 */
	private ServerInstanceLocator fServerInstanceLocator;

	/**
	 * The number of threads to be used by the client side Isengard: allows user to override default
	 */
	private int fMaxIsengardClientThreads = 1;
	
	/**
	 * Creates a new EM client.
	 * 
	 * @param	classloader	a ClassLoader to be used by the isengard client.
	 * @param	moduleFeedback		a sink for diagnostic and usage feedback
	 * @param   notificationExecutor the executor to be used for notifications.  This may be used to avoid deadlock.
	 */
	protected AConnectionManager(ClassLoader classloader, IModuleFeedbackChannel moduleFeedback, Executor notificationExecutor)
	{
		fClassLoader = classloader;
		fModuleFeedback = moduleFeedback;
		
		fConnectionListeners = new ConnectionListenerList(fModuleFeedback, notificationExecutor);
	}
	/**
	 * Creates a new EM client.
	 * 
	 * @param	classloader	a ClassLoader to be used by the isengard client.
	 * @param	moduleFeedback		a sink for diagnostic and usage feedback
	 * @param   notificationExecutor the executor to be used for notifications.  This may be used to avoid deadlock.
	 * @param maxIsengardClientThreads The number of threads that Isengard client will allow to process requests (overrides Isengard default)
	 */
	protected AConnectionManager(ClassLoader classloader, IModuleFeedbackChannel moduleFeedback, Executor notificationExecutor, int maxIsengardClientThreads)
	{
		fClassLoader = classloader;
		fModuleFeedback = moduleFeedback;
		
		fConnectionListeners = new ConnectionListenerList(fModuleFeedback, notificationExecutor);
		
		// The value takes effect at the next connect, not on any existing link.
		fMaxIsengardClientThreads = maxIsengardClientThreads;
	}

	/**
	 * Used to change the client's ClassLoader.
	 * 
	 * @param classloader	The new ClassLoader
	 */
	public void setClassLoader(ClassLoader classloader)
	{
		fClassLoader = classloader;
	}
	
	/**
	 * Returns the sink for diagnostic and usage feedback
	 * 
	 * @return				the sink for diagnostic and usage feedback
	 */
	public IModuleFeedbackChannel getModuleFeedback()
	{
		return fModuleFeedback;
	}

	/**
	 * Gets the underlying EM connection
	 * @return					the connection to the EM server
	 * @throws ServerNotAvailableException	if the connection is unavailable
	 */
	public IsengardClient getIsengardClient() throws ServerNotAvailableException {
		// Callers get an exception rather than null or a closed client when there is no live link.
		if (!isConnected()) {
			throw new ServerNotAvailableException();
		}
		return fIsengardClient;
	}

	/**
	 *  Allows subclasses to override the TransportConfiguration for use within connect(...)
	 */
	protected TransportConfiguration getTransportConfiguration()
	{
		return TransportConfiguration.getDefaultClientConfiguration();
	}
	
	/**
	 * Connects to the EM server
	 * @param hostName			the EM server host
	 * @param port				the EM server port
	 * @throws IOException 		if communication fails
	 * @throws ConnectionException	if connection fails
	 * @throws LoginFailedException if login fails
	 */
	public void connect(String hostName, int port) throws IOException, ConnectionException, LoginFailedException
	{
		connect(new ServerInstanceLocator(hostName, port, fModuleFeedback));
	}

	/**
	 * Connects to the EM server
	 * @param serverInstanceLocator	the EM server locator
	 * @throws IOException 		if communication fails
	 * @throws ConnectionException	if connection fails
	 * @throws LoginFailedException if login fails
	 */
	public void connect(ServerInstanceLocator serverInstanceLocator) throws IOException, ConnectionException, LoginFailedException
	{	
		// The locator is recorded before connecting, so getServerInstanceLocator returns it even
		// if the connect attempt throws. The connected log message also reads it.
		fServerInstanceLocator = serverInstanceLocator;
		TransportConfiguration config = getTransportConfiguration();
		// This is applied to the configuration fetched on every connect, so a subclass override of
		// getTransportConfiguration still receives the thread count. It is 1 unless the
		// four-argument constructor supplied another value.
		config.setIsengardClientPOThreadPoolSize(fMaxIsengardClientThreads);
		fIsengardClient = new IsengardClient(fModuleFeedback,
				"Workstation",
				"WORKSTATION_PASSWORD_PLACEHOLDER",
				config,
				fServerInstanceLocator,
				new IsengardClientCallback(),
				fClassLoader,
				new DefaultThreadFactory(false));
		
		fIsengardClient.connect();
		
		try
		{
			// The link is already up here. A version mismatch or a failed service lookup closes it
			// through disconnect before rethrowing, so connect never returns leaving a link to an
			// incompatible console. An IOException from the connect call itself is not caught
			// here.
			checkConsoleVersion();
		}
		catch (ConnectionException e)
		{
			disconnect();
			throw e;
		}
		catch (LoginFailedException e)
		{
			disconnect();
			throw e;
		}
	}
	
	/**
	 * Ensure the console is accepting connections as the correct version
	 */
	private void checkConsoleVersion() throws ConnectionException, LoginFailedException
	{
		IConsoleService consoleService;
		try
		{
			consoleService = (IConsoleService)MessageServiceFactory.getService(fIsengardClient.getMainPO(), IConsoleService.class);
		}
		catch (ServiceException e)
		{
			// The ServiceException is wrapped so that connect's ConnectionException handler closes
			// the link.
			throw new ConnectionException(e);
		}
		
		// Only service version 1 is accepted. Any other value is reported as a login failure
		// rather than a connection failure.
		if(consoleService.getConsoleServiceVersion() != 1)
		{
			throw new LoginFailedException(Messages.getString("AConnectionManager.LoginFailedError_Log")); //$NON-NLS-1$
		}
	}

	
	/**
	 * Called by the Isengard client when it is connected, delegating to the 
	 * connection listener Actions.
	 */
	private void fireConnected(PostOffice postOffice)
	{
		// The subclass hook runs before listener notification is queued, so a subclass can acquire
		// its services before any listener uses them.
		noticeConnected();
		fConnectionListeners.fireConnected(postOffice);
	}

	/**
	 * The AConnectionManager fires connected only as a part of processing the Isengard client
	 * connected event. So, if it gets fired, we know that there is a connection to the server and 
	 * methods like isConnected and getIsengardClient will work.
	 * This method can be overriden instead for notification that there is a necessary message service available
	 * <em>after</em> that service has been created so the the service can be acquired.
	 */
	protected void noticeConnected()
	{
		// do nothing in AConnectionManager
	}

	/**
	 * The AConnectionManager fires disconnected only as a part of processing the Isengard client
	 * disconnected event. So, if it gets fired, we know that the connection to the server is gone and
	 * methods like isConnected and getIsengardClient will fail.
	 * This method can be overriden instead for notification that there is no longer a necessary message service available
	 * <em>before</em> that service has been cleaned up
	 */
	protected void noticeDisconnected()
	{
		// do nothing in AConnectionManager
	}

	/**
	 * Subclasses will be notified of disconnect first.
	 * This method will acquire any message service necessary for cleanup.
	 */
	protected void noticeDisconnecting()
	{
		// do nothing in AConnectionManager
	}

	/**
	 * Subclasses will be notified of disconnect last.
	 * This method can be overriden instead for notification that there is no longer a connection to the server.
	 * This is the last chance to clean up after a disconnection of any listeners that hold resources that depend
	 * on the server - e.g. memento handlers.
	 */
	protected void noticeDisconnectedLast()
	{
		// do nothing in AConnectionManager
	}

	/**
	 * Closes the link to the EM.
	 */
	public void disconnect()
	{
		if (fIsengardClient != null) {
			// Disconnecting is announced only while the link is still up, so subclasses and
			// listeners can still reach server services to clean up. On an unexpected loss this
			// branch is skipped: noticeDisconnecting is not called, and the listener list sends
			// its own disconnecting event from fireDisconnected.
			if(fIsengardClient.isConnected())
				fireDisconnecting();	// process cleanup before the connection is gone
			fIsengardClient.close();
			// Once this is cleared, isConnected is false and the getters throw
			// ServerNotAvailableException. A second disconnect does nothing.
			fIsengardClient = null;
		}
	}
	
	/**
	 * Called when the Isengard client is disconnected, delegating to the 
	 * connection listener Actions.
	 */
	private void fireDisconnected()
	{
		noticeDisconnected();
		fConnectionListeners.fireDisconnected();
		// Listener notifications are only handed to the notification executor, so unless that
		// executor runs tasks inline, this call can run before the listeners have seen
		// disconnected.
		noticeDisconnectedLast();	// will always come last
	}
	private void fireDisconnecting()
	{
		noticeDisconnecting();
		fConnectionListeners.fireDisconnecting();
	}
	
	/**
	 * Returns whether the client is connected.
	 * 
	 * @return 				<code>true</code> if the client is connected
	 * 
	 */
	public synchronized boolean isConnected()
	{
		if (fIsengardClient != null && fIsengardClient.isConnected())
		{
			return true;
		}
		return false;
	}
	public ICloseable addConnectionListener(AConnectionListener listener)
	{
		fConnectionListeners.addConnectionListener(listener);
		return new ConnectionListenerRemovalCloseable(this, listener);
	}

	public void removeConnectionListener(AConnectionListener listener)
	{
		fConnectionListeners.removeConnectionListener(listener);
	}

	/**
	 * Handles Isengard client connection events.
	 */
	private class IsengardClientCallback implements IIsengardClient
	{
		/**
		 * Responds to the client being connected.
		 */
		public void connectedToIsengardServer()
		{
			fModuleFeedback.debug(Messages.getString("AConnectionManager.EMConnectedMsg_Log") + fServerInstanceLocator.toString()); //$NON-NLS-1$
			fireConnected(fIsengardClient.getMainPO());
		}

		/**
		 * Responds to a connection being lost.
		 */ 
		public void lostConnectionToIsengardServer()
		{
			try {
				// Permission types are reset on every connection loss. The checked exception is
				// rethrown as an unchecked error because this callback declares none.
				PermissionTypeFactory.reset();
			} catch (ESEPermissionException e) {
				throw new UnexpectedExceptionError(e);
			}
			fModuleFeedback.debug(Messages.getString("AConnectionManager.EMDisconnectedMsg_Log")); //$NON-NLS-1$
			fireDisconnected();
		}
	};
	
	/**
	 * Returns the client's main PostOffice, for communicating with the server.
	 * @return 				 the client's main PostOffice
	 * @throws ServerNotAvailableException if connection is lost
	 */
	public synchronized PostOffice getMainPO() throws ServerNotAvailableException {
		if (!isConnected()) {
			throw new ServerNotAvailableException();
		}
		return fIsengardClient.getMainPO();
	}

	/**
	 * @return the serverInstanceLocator for the most recent connect attempt,
	 * 	or the last known non-null value if disconnected
	 */
	public ServerInstanceLocator getServerInstanceLocator()
	{
		return fServerInstanceLocator;
	}
	
	/**
	 * Returns the client's bean container, for connecting with Isengard bean clients.
	 * 
	 * @return 				 the client's bean container
	 */
	public BeanContainerCore getBeanContainer() throws ServerNotAvailableException {
		if (!isConnected()) {
			throw new ServerNotAvailableException();
		}
		return fIsengardClient.getBeanContainer();
	}

}
