package com.dorratra.isengard.api;

import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postofficehub.ClonedRegistry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.thread.DefaultThreadFactory;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

/**
 * Class represents an Isengard client endpoint. It provides methods for
 * connecting to and disconnecting from an Isengard server.
 */
public class IsengardClient implements IPostOfficeNotification {
	/**
	 * Module object for error messages.
	 */
	private static final Module sModule = new Module("IsengardClient");

	/**
	 * User provided group name
	 */
	private String fGroupName;

	/** Credentials of the this client */
	private String fCredentials;

	/**
	 * Hub name of ServerMain.
	 */
	private volatile String fServerHubName;

	private volatile boolean fIsClosed = true;

	/** PostOfficeHub */
	private PostOfficeHub fHub;

	/** PostOffice */
	private PostOffice fPO;

	/** TransportConfiguration */
	private TransportConfiguration fTransportConfig;

	private ServerInstanceLocator fServerLocator;

	/** BeanContainerCore. */
	private BeanContainerCore fBeanContainer;

	/** Actual client */
	private IIsengardClient fClientNotification;

	private ClassLoader fDefaultClassloader;

	/** Thread factory for hub. */
	private IThreadFactory fThreadFactory;

	/** Module feedback channel */
	private IModuleFeedbackChannel fFeedback;

	/** Flag is true if the Registry is to be cached locally. */
	private boolean fCacheRegistry;

	/**
	 * Constructor
	 * 
	 * @param feedback
	 *            ModuleFeedbackChannel
	 * @param groupName
	 *            group name
	 * @param credentials
	 *            credentials
	 * @param transportConfig
	 *            transport configuration
	 * @param serverLocator
	 *            location of the Isengard server to connect to
	 * @param client
	 *            Isengard client callbacks
	 * @param loader
	 *            classloader to use with this IsengardClient
	 */
	public IsengardClient(final IModuleFeedbackChannel feedback,
			final String groupName, final String credentials,
			final TransportConfiguration transportConfig,
			final ServerInstanceLocator serverLocator,
			final IIsengardClient client, final ClassLoader loader,
			final IThreadFactory threadFactory) {
		fGroupName = groupName;
		fCredentials = credentials;
		fTransportConfig = transportConfig;
		fServerLocator = serverLocator;
		fClientNotification = client;
		fDefaultClassloader = loader;
		fThreadFactory = threadFactory;
		fFeedback = feedback;
		initialize();
	}

	/**
	 * Constructor
	 * 
	 * @param feedback
	 *            ModuleFeedbackChannel
	 * @param hostName
	 *            host name
	 * @param port
	 *            port number
	 * @param groupName
	 *            group name
	 * @param credentials
	 *            credentials
	 * @param client
	 *            Isengard client callbacks
	 */
	public IsengardClient(final IModuleFeedbackChannel feedback,
			final String hostName, final int port, final String groupName,
			final String credentials, final IIsengardClient client) {
		fGroupName = groupName;
		fCredentials = credentials;
		fTransportConfig = TransportConfiguration
				.getDefaultClientConfiguration();
		fServerLocator = new ServerInstanceLocator(hostName, port, feedback);
		fClientNotification = client;
		fDefaultClassloader = this.getClass().getClassLoader();
		fThreadFactory = new DefaultThreadFactory(false);
		fFeedback = feedback;
		initialize();
	}

	/**
	 * Common initialization steps
	 */
	private void initialize() {
		fCacheRegistry = true;
	}

	/**
	 * @return the server instance locator.
	 */
	public ServerInstanceLocator getServerInstanceLocator() {
		return fServerLocator;
	}

	/**
	 * Set this client to use explicit serialization of messages.
	 */
	public void setUseExplicitSerialization() {
		// combined explicit serialization flags
		fTransportConfig
				.setSerializationMode(49);
	}

	/**
	 * Connect to the server. This function can take some time to run.
	 * 
	 * @throws IOException
	 *             thrown in case of error
	 */
	public void connect() throws IOException {
		// 2 minutes
		connect(120000);
	}

	/**
	 * Connect to the server. This function can take some time to run.
	 * 
	 * @param timeout
	 *            connection timeout
	 * @throws IOException
	 *             thrown in case of error
	 */
	public void connect(long timeout) throws IOException {
		Assertion.wilyAssert(fIsClosed, "Isengard client should be closed.");

		try {
			// Start the hub
			fHub = new PostOfficeHub("UnknownHub", null, fTransportConfig,
					getFeedbackChannel(), fDefaultClassloader, fThreadFactory);
			// connect to the server hub
			fHub.connectToServerHub(timeout, fGroupName, fCredentials,
					fServerLocator);
			fHub.setPostOfficeNotification(this);

			fPO = new PostOffice(fHub, "client_main", fTransportConfig
					.getIsengardClientPOThreadPoolSize(), fTransportConfig
					.getIncomingMessageQueueSize());
			getFeedbackChannel().debug(
					sModule,
					"Number of client po threads "
							+ fTransportConfig.getIsengardClientPOThreadPoolSize());

			try {
				if (fCacheRegistry) {
					fHub.createClonedRegistry();
				}
				getFeedbackChannel().debug(
						sModule,
						"Client successfully connected with Isengard server.");
				fBeanContainer = new BeanContainerCore(fPO, fHub.getHubName(),
						fDefaultClassloader);
			} catch (EntryAlreadyExistsException e) {
				throw new UnexpectedExceptionError(e);
			} catch (InvalidPathException e) {
				throw new UnexpectedExceptionError(e);
			} catch (com.dorratra.isengard.messageprimitives.ConnectionException e) {
				throw new IOException(
						"Caught ConnectionException while communicating with the remote host");
			}

			synchronized (this) {
				fIsClosed = false;
			}
		} finally {
			if (fIsClosed) {
				cleanup();
			}
		}

		fClientNotification.connectedToIsengardServer();
	}

	/**
	 * @return main post office
	 */
	public PostOffice getMainPO() {
		return fPO;
	}

	public PostOfficeHub getPostOfficeHub() {
		return fHub;
	}

	/**
	 * Close Isengard client
	 */
	public void close() {
		synchronized (this) {
			if (fIsClosed) {
				return;
			}

			fIsClosed = true;
		}

		cleanup();
		fClientNotification.lostConnectionToIsengardServer();
	}

	private void cleanup() {
		if (fBeanContainer != null) {
			fBeanContainer.shutdownContainer();
		}

		if (fPO != null) {
			fPO.close();
		}

		if (fHub != null) {
			fHub.close();
		}
	}

	/**
	 * A post office has been added; records the server hub name.
	 * 
	 * @param postOffice
	 *            The Isengard post-office specifier of the newly added post office
	 */
	public void postOfficeAdded(final PostOfficeSpecifier postOffice) {
		fServerHubName = KIsengardConstants.kServerGroup;
	}

	/**
	 * A post office has been removed. Closes this client if it belonged to
	 * the server hub.
	 * 
	 * @param postOffice
	 *            The Isengard post-office specifier of the post office that was
	 *            removed
	 */
	public void postOfficeRemoved(final PostOfficeSpecifier postOffice) {
		if (postOffice.getHubName().equals(fServerHubName) && !fIsClosed) {
			getFeedbackChannel()
					.debug(sModule, "Lost connection to server tier");
			if (fCacheRegistry) {
				try {
					// all transports except for the one from cloned registry
					// to real registry must be closed
					ClonedRegistry clonedRegService = ((ClonedRegistry) fPO
							.getRegistry());
					clonedRegService.setRealRegistryTransportDown();
				} catch (Exception e) {
					getFeedbackChannel().debug(
							"Ignoring in IsengardClient#postOfficeRemoved. ", e);
				}
			}
			close();
		}
	}

	/**
	 * @return IModuleFeedbackChannel
	 */
	public IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

	/**
	 * @return Returns the BeanContainerCore.
	 */
	public BeanContainerCore getBeanContainer() {
		return fBeanContainer;
	}

	/**
	 * Query whether connection is currently active or not.
	 * 
	 * @return true if connected open.
	 */
	public boolean isConnected() {
		return !fIsClosed;
	}

	public void setCacheRegistry(boolean cacheRegistry) {
		fCacheRegistry = cacheRegistry;
	}

	/**
	 * Disconnects the hub's connections immediately.
	 */
	public void hardDisconnect() {
		fHub.hardDisconnect();
	}
}
