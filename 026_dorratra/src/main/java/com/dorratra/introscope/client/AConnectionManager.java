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
 * Provides the core connectivity of a generic client to the Wily server.
 * Classes wishing to receive notifications of connection and disconnections
 * should extend the <code>AConnectionListener</code> class.
 * 
 * Subclasses may override the protected methods noticeConnected(),
 * noticeDisconnected(), noticeDisconnecting() and noticeDisconnectedLast()
 * if they want to perform custom logic in these conditions.
 */

public class AConnectionManager implements IConnectionManager {

	/**
	 * Called by the IsengardClient when its connection state changes. It turns those changes into
	 * events for the subclass hooks and the listeners.
	 */
	private class IsengardClientCallback implements IIsengardClient {

		public void connectedToIsengardServer() {
			fModuleFeedback.debug(Messages.getString("AConnectionManager.EMConnectedMsg_Log") + fServerInstanceLocator.toString());
			fireConnected(fIsengardClient.getMainPO());
		}

		public void lostConnectionToIsengardServer() {

			try {
				// Permission types are cleared before listeners hear of the disconnect. A
				// reconnect then starts with no stale permission state.
				PermissionTypeFactory.reset();
			} catch (ESEPermissionException e) {
				// A checked failure here cannot be passed up through the callback, so it is
				// rethrown as an unchecked error.
				throw new UnexpectedExceptionError(e);
			}

			fModuleFeedback.debug(Messages.getString("AConnectionManager.EMDisconnectedMsg_Log"));
			fireDisconnected();
		}
	}

	/**
	 * Creates an AConnectionManager.
	 * 
	 * @param classloader The classloader.
	 * @param moduleFeedback The module.
	 * @param notificationExecutor The executor.
	 */
	protected AConnectionManager(ClassLoader classloader, IModuleFeedbackChannel moduleFeedback, Executor notificationExecutor) {
		fClassLoader = classloader;
		fModuleFeedback = moduleFeedback;
		fConnectionListeners = new ConnectionListenerList(moduleFeedback, notificationExecutor);
	}

	/**
	 * Creates an AConnectionManager.
	 * 
	 * @param classloader The classloader.
	 * @param moduleFeedback The moduleFeedback channel.
	 * @param notificationExecutor The executor.
	 * @param maxIsengardClientThreads Size of the Isengard client post office thread pool.
	 */
	protected AConnectionManager(ClassLoader classloader, IModuleFeedbackChannel moduleFeedback,
			Executor notificationExecutor, int maxIsengardClientThreads) {
		fClassLoader = classloader;
		fModuleFeedback = moduleFeedback;
		fConnectionListeners = new ConnectionListenerList(moduleFeedback, notificationExecutor);
		fMaxIsengardClientThreads =  maxIsengardClientThreads;		
	}

	public void setClassLoader(ClassLoader classloader) {
		fClassLoader = classloader; 
	}
	
	public IModuleFeedbackChannel getModuleFeedback() {
		return fModuleFeedback;
	}

	public IsengardClient getIsengardClient() throws ServerNotAvailableException {
		if (!isConnected()) {
			throw new ServerNotAvailableException();
		}
		return fIsengardClient;
	}
	
	/**
	 * Returns the transport configuration. Can be overridden by subclasses wishing to provide their own (SSL)
	 * @return the transport configuration to connect with
	 */
	protected TransportConfiguration getTransportConfiguration() {
		// std case - use workstation/client default config
		return TransportConfiguration.getDefaultClientConfiguration();
	}

	public void connect(String hostName, int port) throws IOException, ConnectionException, LoginFailedException {
		// The locator gets the same feedback channel that the manager itself logs to.
		connect(new ServerInstanceLocator(hostName, port, fModuleFeedback));
	}

	public void connect(ServerInstanceLocator serverInstanceLocator) throws IOException, ConnectionException,
			LoginFailedException {
		// Set before the client is created, because the connected callback logs this locator.
		fServerInstanceLocator = serverInstanceLocator;

		// Need to set the client PO threadpool size
		TransportConfiguration config = getTransportConfiguration();
		// Must happen before the IsengardClient is built, since the config is handed to its
		// constructor.
		config.setIsengardClientPOThreadPoolSize(fMaxIsengardClientThreads);
		
		/* Logging in using Workstation default username/password. */
		fIsengardClient = new IsengardClient(fModuleFeedback, "Workstation", "WORKSTATION_PASSWORD_PLACEHOLDER",
				config,
				fServerInstanceLocator, new IsengardClientCallback(), fClassLoader, new DefaultThreadFactory(false));
		fIsengardClient.connect();

		// check protocol version
		try {
			// If the version check fails, the client is closed before the exception is rethrown. A
			// failed connect then leaves isConnected false.
			checkConsoleVersion();
		} catch (ConnectionException e) {
			disconnect();
			throw e;
		} catch (LoginFailedException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * To verify protocol version compatibility.
	 * 
	 * @throws ConnectionException
	 * @throws LoginFailedException
	 */
	private void checkConsoleVersion() throws ConnectionException, LoginFailedException {
		IConsoleService consoleService;
		try {
			consoleService = (IConsoleService)MessageServiceFactory.getService(fIsengardClient.getMainPO(), IConsoleService.class);
		} catch (ServiceException e) {
			throw new ConnectionException(e);
		}

		// Only service version 1 is accepted. Any other value is treated as a failed login.
		int version = consoleService.getConsoleServiceVersion();
		if (version != 1) {
			throw new LoginFailedException(Messages.getString("AConnectionManager.LoginFailedError_Log"));
		}
	}

	private void fireConnected(PostOffice postOffice) {
		// The subclass hook runs before listener notification is queued.
		noticeConnected();
		fConnectionListeners.fireConnected(postOffice);
	}

	/**
	 * Override this to do custom work when connected event is fired.
	 */
	protected void noticeConnected() {
	}

	/**
	 * Override this to do custom work when disconnected event is fired.
	 */
	protected void noticeDisconnected() {
	}

	/**
	 * Override this to do custom work when disconnecting event is fired.
	 */
	protected void noticeDisconnecting() {
	}

	/**
	 * Override this to do custom work after the listeners have been handed
	 * the disconnected event.
	 */
	protected void noticeDisconnectedLast() {
	}

	public void disconnect() {
		if (fIsengardClient != null) {
			if (fIsengardClient.isConnected()) {
				// Disconnecting is announced only while the link is still up, so listeners can
				// still use it. close() is then called whether or not the link was up.
				fireDisconnecting();
			}
			fIsengardClient.close();
			// Cleared so isConnected and the getters report not connected until the next connect.
			fIsengardClient = null;
		}

	}

	private void fireDisconnected() {
		noticeDisconnected();
		fConnectionListeners.fireDisconnected();
		// Listener calls are only queued on the executor by this point. This hook may therefore
		// run before the listeners have been notified.
		noticeDisconnectedLast();
	}

	private void fireDisconnecting() {
		noticeDisconnecting();
		fConnectionListeners.fireDisconnecting();
	}

	/**
	 * {@inheritDoc}
	 */
	synchronized public boolean isConnected() {
		if (fIsengardClient != null && fIsengardClient.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICloseable addConnectionListener(AConnectionListener listener) {
		fConnectionListeners.addConnectionListener(listener);
		// The returned closeable removes this same listener through the manager.
		return new ConnectionListenerRemovalCloseable(this, listener);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeConnectionListener(AConnectionListener listener) {
		fConnectionListeners.removeConnectionListener(listener);
	}

	private final IModuleFeedbackChannel fModuleFeedback;

	protected final ConnectionListenerList fConnectionListeners;
	
	private ClassLoader fClassLoader;

	private IsengardClient fIsengardClient;

	private ServerInstanceLocator fServerInstanceLocator;
	
	/**
	 * Used as the client post office thread pool size when the three-argument constructor is used.
	 */
	private int fMaxIsengardClientThreads = 1;


	
	/**
	 * Gets the main post office that was connected on login.
	 * @return The post office.
	 * @throws ServerNotAvailableException if not connected.
	 */
	synchronized public PostOffice getMainPO() throws ServerNotAvailableException {
		if (! isConnected()) {
			throw new ServerNotAvailableException();
		}		
		return fIsengardClient.getMainPO();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ServerInstanceLocator getServerInstanceLocator() {
		return fServerInstanceLocator;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public BeanContainerCore getBeanContainer() throws ServerNotAvailableException {
		if (!isConnected()) {
			throw new ServerNotAvailableException();
		}
		return fIsengardClient.getBeanContainer();
	}

}
