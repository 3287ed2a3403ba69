/*
 * Keeps a routing table from post office specifiers to route transports and moves messages between
 * local post offices and remote hubs. Each local post office gets a loopback transport, and new
 * routes are announced to every other known transport. Route-down notices run later on a separate
 * queued executor. Incoming traffic enters through notifyMessageReceived: routing messages change
 * the table, record the registry address or release the connection latch, and other messages go to
 * routeMessage. The route table, transport list and post office map are mostly read and changed
 * while synchronized on the hub, and transports are called outside the lock using snapshot arrays.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.QueuedExecutor;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.message.AControlMessage;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postofficehub.ARoutingMessage;
import com.dorratra.isengard.postofficehub.AckMessage;
import com.dorratra.isengard.postofficehub.AddRouteMessage;
import com.dorratra.isengard.postofficehub.ClonedRegistry;
import com.dorratra.isengard.postofficehub.IRouteTransport;
import com.dorratra.isengard.postofficehub.LoopbackTransport;
import com.dorratra.isengard.postofficehub.RegistryAvailableMessage;
import com.dorratra.isengard.postofficehub.RemoveRouteMessage;
import com.dorratra.isengard.postofficehub.Route;
import com.dorratra.isengard.postofficehub.RoutingTable;
import com.dorratra.isengard.postofficehub.auth.IAuthenticateServerGroup;
import com.dorratra.isengard.postofficehub.link.IIncomingConnectionHandler;
import com.dorratra.isengard.postofficehub.link.IOutgoingConnection;
import com.dorratra.isengard.postofficehub.link.OutgoingConnectionFactory;
import com.dorratra.isengard.registry.IRegistryServiceLocal;
import com.dorratra.isengard.registry.RegistryServiceLocal;
import com.dorratra.util.adt.IntHashMap;
import com.dorratra.util.concurrent.ConstantNameThreadFactory;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PostOfficeHub {

	protected static Module sModule = new Module("PostOfficeHub");

	public static final String kDefaultClassLoaderName = "";

	private String fHubName;
	private final RoutingTable fRouteTable;
	/**
	 * Every transport currently up: notifyTransportUp adds it and notifyTransportDown removes it.
	 * Callers copy it to an array under the lock before calling the transports, because those
	 * calls can change this list.
	 */
	private final LinkedList<IRouteTransport> fRouteTransports;
	private Address fRegistryAddress;
	/**
	 * Replaced with a count of one on each connectToServerHub call. It is counted down when an
	 * AckMessage arrives in onRoutingMessage.
	 */
	private CountDownLatch fConnectionLatch;
	private HashMap<String, PostOffice> fPostOffices;
	private IPostOfficeNotification fNotification;
	private IApplicationNotification fAppNotification;
	private boolean fClosing;
	/**
	 * createClonedRegistry uses this post office to host the cloned registry.
	 */
	private PostOffice fHubPO; // first post office added to this hub
	private IntHashMap fLinkProtocolHandler;
	private final IAuthenticateServerGroup fAuthenticateServerGroup;
	private IModuleFeedbackChannel fFeedback;
	private final ClassLoaderManager fClassLoaderManager;
	private IThreadFactory fThreadFactory;

	private TransportConfiguration fDefaultTransportConfig;
	private IOutgoingConnection fOutgoingConnection;

	private QueuedExecutor fAsyncExecutionQueue;
	private BoundedLinkedQueue fAsyncExecutionQueueInternal;

	private QueuedExecutor fExceptionAsyncExecutionQueue;
	private BoundedLinkedQueue fExceptionAsyncExecutionQueueInternal;

	private QueuedExecutor fRouteDownQueue;
	private BoundedLinkedQueue fRouteDownQueueInternal;

	/**
	 * Set only by setRegistryAddress. While it is true, notifyTransportUp sends each new transport
	 * a RegistryAvailableMessage carrying fRegistryAddress.
	 */
	private boolean fIsGlobalRegistryOwner;
	private RegistryServiceLocal fLocalRegistry;

	private int fCorruptedMessageCount = 0;

	public PostOfficeHub(String hubName,
			IAuthenticateServerGroup authServerGroup,
			TransportConfiguration defaultTransportConfig,
			IModuleFeedbackChannel feedback, ClassLoader defaultClassloader,
			IThreadFactory threadFactory) {
		fHubName = hubName;
		fThreadFactory = threadFactory;
		fFeedback = feedback;

		// Each executor queues tasks on a bounded queue with capacity Integer.MAX_VALUE, so
		// submitting practically never waits for space. The queue object is kept in a field so
		// that getSupportabilityMetricsValues can report its length.
		fAsyncExecutionQueueInternal = new BoundedLinkedQueue(
				Integer.MAX_VALUE);
		fAsyncExecutionQueue = new QueuedExecutor(
				fAsyncExecutionQueueInternal);
		fAsyncExecutionQueue
				.setThreadFactory(new ConstantNameThreadFactory("PO Async Executor",
						threadFactory));

		fExceptionAsyncExecutionQueueInternal = new BoundedLinkedQueue(
				Integer.MAX_VALUE);
		fExceptionAsyncExecutionQueue = new QueuedExecutor(
				fExceptionAsyncExecutionQueueInternal);
		fExceptionAsyncExecutionQueue
				.setThreadFactory(new ConstantNameThreadFactory("PO Exception Async Executor",
						threadFactory));

		fRouteDownQueueInternal = new BoundedLinkedQueue(
				Integer.MAX_VALUE);
		fRouteDownQueue = new QueuedExecutor(fRouteDownQueueInternal);
		fRouteDownQueue
				.setThreadFactory(new ConstantNameThreadFactory("PO Route Down Executor",
						threadFactory));

		fRouteTable = new RoutingTable(this);
		fRouteTransports = new LinkedList<IRouteTransport>();
		fPostOffices = new HashMap<String, PostOffice>();
		fAppNotification = new DefaultApplicationNotification(
				getFeedbackChannel());
		fLinkProtocolHandler = new IntHashMap();

		fAuthenticateServerGroup = authServerGroup;
		fDefaultTransportConfig = defaultTransportConfig;
		fClassLoaderManager = new ClassLoaderManager(defaultClassloader);
		fLocalRegistry = new RegistryServiceLocal();
	}

	/**
	 * The hub is named "UnknownHub" until connectToServerHub replaces the name with the one
	 * returned by the connection. There is no server group authentication policy, and the class
	 * loader of this class is the default.
	 */
	public PostOfficeHub(TransportConfiguration defaultTransportConfig,
			IModuleFeedbackChannel feedback, IThreadFactory threadFactory) {
		this("UnknownHub", null, defaultTransportConfig, feedback,
				PostOfficeHub.class.getClassLoader(), threadFactory);
	}

	public TransportConfiguration getDefaultTransportConfiguration() {
		return fDefaultTransportConfig;
	}

	public IAuthenticateServerGroup getAuthenticationPolicy() {
		return fAuthenticateServerGroup;
	}

	public void setPostOfficeNotification(
			IPostOfficeNotification notification) {
		fNotification = notification;
	}

	public ClassLoader getDefaultClassloader() {
		return fClassLoaderManager.getDefaultClassLoader();
	}

	public IThreadFactory getThreadFactory() {
		return fThreadFactory;
	}

	public void setApplicationNotification(IApplicationNotification notification) {
		fAppNotification = notification;
	}

	/**
	 * Marks this hub as the registry owner, which changes what notifyTransportUp sends. A null
	 * address fails the assertion.
	 */
	void setRegistryAddress(Address address) {
		Assertion.wilyAssert(address != null);
		fRegistryAddress = address;
		fIsGlobalRegistryOwner = true;
	}

	/**
	 * Throws until an address is known, either from setRegistryAddress or from a
	 * RegistryAvailableMessage received from a peer.
	 */
	Address getRegistryAddress() throws ConnectionException {
		if (fRegistryAddress == null) {
			throw new ConnectionException();
		}
		return fRegistryAddress;
	}

	public String getHubName() {
		return fHubName;
	}

	public PostOffice getHubPO() {
		return fHubPO;
	}

	/**
	 * Returns the registered post office with that name, if there is one. Otherwise it constructs
	 * a new PostOffice; this method itself does not put it in fPostOffices, which only
	 * addLocalPostOffice fills.
	 */
	public synchronized PostOffice getOrCreatePostOffice(String postOfficeName) {
		PostOffice po = fPostOffices.get(postOfficeName);
		if (po == null) {
			po = new PostOffice(this, postOfficeName);
		}
		return po;
	}

	public synchronized PostOffice[] getPostOffices() {
		return fPostOffices.values().toArray(new PostOffice[0]);
	}

	/**
	 * Needs fHubPO (the first local post office) and a known registry address. Afterwards
	 * fRegistryAddress points at the clone, so later registry lookups on this hub use it.
	 */
	public void createClonedRegistry() throws ConnectionException {
		ClonedRegistry reg;
		try {
			reg = new ClonedRegistry(fHubPO, getRegistryAddress());
		} catch (MailboxInUseException e) {
			throw new UnexpectedExceptionError(e); // fHubPO shouldn't
																// already have
																// a mailbox
																// registered.
		}
		fRegistryAddress = reg.getAddress();
	}

	/**
	 * The first post office ever passed in becomes fHubPO, even before the duplicate-name check. A
	 * second post office with the same name throws PostOfficeAlreadyExistsError. The loopback
	 * transport is brought up first, so it learns existing routes of one hop or less. The new
	 * route is then added with zero hops and announced to every other transport.
	 */
	synchronized void addLocalPostOffice(PostOffice postOffice) {
		if (fHubPO == null) {
			fHubPO = postOffice;
		}
		if (fPostOffices
				.get(postOffice.getSpecifier().getPostOfficeName()) != null) {
			throw new PostOfficeAlreadyExistsError("PostOffice: "
					+ postOffice.getSpecifier().getPostOfficeName()
					+ " already exists on this hub");
		}
		fPostOffices.put(postOffice.getSpecifier().getPostOfficeName(),
				postOffice);

		LoopbackTransport newTransport = new LoopbackTransport(postOffice);
		notifyTransportUp(newTransport);
		addRoute(postOffice.getSpecifier(), newTransport, 0);
	}

	/**
	 * Drops the route to this post office and then takes its loopback transport down.
	 * notifyTransportDown removes any routes left on that transport and closes it.
	 */
	synchronized void removePostOffice(PostOffice postOffice) {
		fPostOffices.remove(postOffice.getSpecifier().getPostOfficeName());
		Route route = fRouteTable.getRoute(postOffice.getSpecifier());
		if (route != null) {
			removeRoute(route);
			notifyTransportDown(route.getRouteTransport());
		}
	}

	void reportUnrecoverableException(Throwable t) {
		if (fAppNotification != null) {
			fAppNotification.reportUnrecoverableException(t);
		} else {
			getFeedbackChannel().error("Caught an unrecoverable exception", t);
		}
	}

	public void connectToServerHub(long timeout, String groupName,
			String credential, ServerInstanceLocator serverLocator)
			throws IOException {
		connectToServerHub(timeout, groupName, credential,
				getDefaultTransportConfiguration(), serverLocator);
	}

	/**
	 * The locator decides between an HTTP-tunnelled connection and a socket connection. The call
	 * succeeds only if the peer's AckMessage arrives within timeout milliseconds.
	 */
	public void connectToServerHub(long timeout, String groupName,
			String credential, TransportConfiguration transportConfig,
			ServerInstanceLocator serverLocator) throws IOException {
		IOutgoingConnection connection = null;
		OutgoingConnectionFactory connFactory = new OutgoingConnectionFactory();
		if (serverLocator.isHttpTunnelingRequested()) {
			connection = connFactory.newHttpBasedConnection(transportConfig,
					serverLocator, this);
		} else {
			connection = connFactory.newSocketBasedConnection(transportConfig,
					serverLocator, this);
		}

		// Created before connect so that an AckMessage arriving while connect is still running is
		// counted.
		fConnectionLatch = new CountDownLatch(1);
		boolean succeeded = false;
		try {
			String hubName = connection.connect(groupName, credential);
			setHubName(hubName);
			// For example, with a timeout of 5000 and an ACK after 200 ms, await returns true. If
			// no ACK arrives, it returns false after 5000 ms and an IOException is thrown.
			if (fConnectionLatch.await(timeout, TimeUnit.MILLISECONDS)) {
				succeeded = true;
			} else {
				throw new IOException(
						"Connection failed since client did not receive timely ACK from server when connecting to remote hub: "
								+ hubName);
			}
		} catch (InterruptedException ee) {
			// Restores the interrupt status that await cleared before reporting the interrupt as
			// an InterruptedIOException.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(
					"Interrupted while waiting for ACK from server when connecting to remote hub");
		} finally {
			// On a timeout, interrupt or failed connect, the half-open connection is closed before
			// the exception propagates.
			if (!succeeded) {
				connection.close();
			}
		}
		// Stored only after the ACK, so closeOutgoingConnections never touches a connection that
		// failed.
		fOutgoingConnection = connection;
	}

	/**
	 * Only the first call does any work, because fClosing is checked and set under the lock. Every
	 * transport is then taken down, the outgoing connection is closed, and two executors finish
	 * their already-queued tasks.
	 */
	public void close() {
		synchronized (this) {
			if (fClosing) {
				return;
			}
			fClosing = true;
		}

		Iterator<IRouteTransport> iterator;
		synchronized (this) {
			// A copy is iterated because notifyTransportDown removes each transport from
			// fRouteTransports.
			iterator = new ArrayList<IRouteTransport>(
					fRouteTransports).iterator();
		}
		while (iterator.hasNext()) {
			IRouteTransport transport = iterator.next();
			notifyTransportDown(transport);
		}
		closeOutgoingConnections();

		fAsyncExecutionQueue.shutdownAfterProcessingCurrentlyQueuedTasks();
		fRouteDownQueue.shutdownAfterProcessingCurrentlyQueuedTasks();
	}

	public void hardDisconnect() {
		closeOutgoingConnections();
	}

	public void setHandlerForLinkProtocol(int protocol, IIncomingConnectionHandler handler) {
		fLinkProtocolHandler.put(protocol, handler);
	}

	public synchronized IIncomingConnectionHandler getHandlerForLinkProtocol(int protocolId) {
		return (IIncomingConnectionHandler) fLinkProtocolHandler.get(protocolId);
	}

	/**
	 * Called with the name the remote hub returned from connect.
	 */
	private synchronized void setHubName(String hubName) {
		if (getFeedbackChannel().isDebugEnabled(sModule)) {
			getFeedbackChannel().debug(sModule,
					"Hub name set to: " + hubName);
		}
		fHubName = hubName;
	}

	/**
	 * A new route is passed to every known transport except the one it arrived on, so a route
	 * learned from a peer is not sent straight back to it. For local post offices, the excluded
	 * transport is their own loopback transport.
	 */
	private void addRoute(PostOfficeSpecifier postOfficeName,
			IRouteTransport transport, int hops) {
		Route route = new Route(postOfficeName, transport, hops);
		boolean added;
		IRouteTransport[] transports;
		synchronized (this) {
			added = fRouteTable.addIfNotExists(route);
			transports = fRouteTransports
					.toArray(new IRouteTransport[0]);
		}
		// an already known route is ignored
		if (added) {
			IRouteTransport[] snapshot = transports;

			for (IRouteTransport iRouteTransport : snapshot) {
				if (iRouteTransport != transport) {
					iRouteTransport.routeUp(route);
				}
			}

			if (fNotification != null) {
				fNotification.postOfficeAdded(postOfficeName);
			}
		}
	}

	/**
	 * Removes the route under the lock and snapshots the transports. The per-transport routeDown
	 * calls and the postOfficeRemoved notification then run as a RouteDown task on the route-down
	 * executor.
	 */
	private void removeRoute(Route route) {
		IRouteTransport[] currentRoute;
		synchronized (this) {
			fRouteTable.remove(route);
			currentRoute = fRouteTransports
					.toArray(new IRouteTransport[0]);
		}

		/**
		 * Route-down notifications are scheduled on their own executor
		 * instead of running on the calling thread.
		 */
		Thread.interrupted();
		try {
			fRouteDownQueue.execute(new RouteDown(route, currentRoute));
		} catch (InterruptedException e) {
			getFeedbackChannel().debug(sModule,
					"RouteDown task execution interrupted for hub: "
							+ getHubName());
		}
	}

	/**
	 * The snapshot is taken when the task is queued, so transports that come up later are not told
	 * about this route. The transport that carried the route is skipped.
	 */
	private class RouteDown implements Runnable {

		private Route fRoute;
		private IRouteTransport[] fCurrentRoute;

		public RouteDown(Route route, IRouteTransport[] currentRoute) {
			fRoute = route;
			fCurrentRoute = currentRoute;
		}

		@Override
		public void run() {
			if (fCurrentRoute != null) {
				for (IRouteTransport routeTransport : fCurrentRoute) {
					if (fRoute.getRouteTransport() != routeTransport) {
						if (getFeedbackChannel().isDebugEnabled(sModule)) {
							getFeedbackChannel().debug(
									sModule,
									"Notifying transport "
											+ routeTransport
											+ " that route "
											+ fRoute
											+ " is down");
						}
						routeTransport.routeDown(fRoute);
					}
				}
			}

			if (fNotification != null) {
				fNotification.postOfficeRemoved(fRoute
						.getPostOffice());
			}
		}
	}

	/**
	 * True for any post office with a route, including local ones reached through their loopback
	 * transport.
	 */
	public boolean isConnectedPO(PostOfficeSpecifier spec) {
		Route route = null;
		synchronized (this) {
			route = fRouteTable.getRoute(spec);
		}

		if(route!= null){
			return true;
		}
		else return false;
	}

	/**
	 * Looks up the destination's post office in the route table and sends the message over that
	 * route. When no route exists, a message that is not a control message is returned to its
	 * source address as a MessageUndeliverableMessage with reason "Route Unavailable".
	 * Undeliverable control messages are only logged at debug level.
	 */
	void routeMessage(AMessage message, Address destination) {
		Route route = null;
		synchronized (this) {
			route = fRouteTable.getRoute(destination
					.getPostOffice());
		}

		if (route != null) {
			route.sendMessage(message, destination);
		} else {
			if (getFeedbackChannel().isDebugEnabled(sModule)) {
				getFeedbackChannel().debug(
						sModule,
						"No route for message " + message + " -> "
								+ destination);
			}
			if (!(message instanceof AControlMessage)) { // don't worry about
															// undeliverable
															// control
															// messages.
				MessageUndeliverableMessage reportError = new MessageUndeliverableMessage(
						message, destination, "Route Unavailable", null);
				routeMessage(reportError, message.getSourceAddress());
			}
		}
	}

	/**
	 * Routes that use this transport are collected and removed from the table in one synchronized
	 * block. The transport is closed, and then removeRoute queues a route-down notice for each of
	 * those routes. Loopback transports are not logged as disconnections.
	 */
	public void notifyTransportDown(IRouteTransport transport) {
		if (!(transport instanceof LoopbackTransport)) {
			if (getFeedbackChannel().isVerboseEnabled(sModule)) {
				getFeedbackChannel().verbose(
						sModule,
						"Disconnected From: "
								+ transport.getRouteConnectionInfo());
			}
		}
		Route[] routes = null;
		LinkedList<Route> downList = new LinkedList<Route>();
		synchronized (this) {
			fRouteTransports.remove(transport);
			routes = fRouteTable.getRoutes();
			for (Route route : routes) {
				if (route.getRouteTransport() == transport) {
					downList.add(route);
				}
			}
			// seperate removes from gets
			for (Route route : downList) {
				fRouteTable.remove(route);
			}
		}
		transport.close();

		routes = downList.toArray(new Route[0]);
		for (Route route : routes) {
			if (getFeedbackChannel().isTraceEnabled(sModule)) {
				getFeedbackChannel().trace(sModule,
						"Route down: " + route);
			}
			removeRoute(route);
		}
	}

	/**
	 * The new transport is registered and told about routes of zero or one hop. It is then sent
	 * the registry address when this hub owns the registry, and finally an AckMessage addressed
	 * from this hub. On the peer, that AckMessage releases the latch in connectToServerHub.
	 */
	public void notifyTransportUp(IRouteTransport transport) {
		Route[] routes = null;
		LinkedList<Route> upList = new LinkedList<Route>();
		synchronized (this) {
			fRouteTransports.add(transport);
			routes = fRouteTable.getRoutes();
			for (Route route : routes) {
				// Zero hops is a local post office and one hop is a direct peer's. Routes further
				// away reach the new transport through AddRouteMessage forwarding instead.
				if (route.getHops() <= 1) {
					upList.add(route);
				}
			}
		}

		// just inform the transport of known hubs, one
		// hop or less of this hub.
		// other hubs will be informed via the AddRoute
		// mechanisms
		routes = upList.toArray(new Route[0]);
		for (Route route : routes) {
			transport.routeUp(route);
		}
		if (getFeedbackChannel().isDebugEnabled(sModule)) {
			getFeedbackChannel().debug(sModule,
					"Transport up: " + transport);
		}

		if (fIsGlobalRegistryOwner) {
			Assertion.wilyAssert(fRegistryAddress != null);
			transport.sendMessage(new RegistryAvailableMessage(
					fRegistryAddress), new Address(this));
		}
		transport.sendMessage(new AckMessage(), new Address(this));
		if (!(transport instanceof LoopbackTransport)) {
			if (getFeedbackChannel().isVerboseEnabled(sModule)) {
				getFeedbackChannel().verbose(
						sModule,
						"Connected To: "
								+ transport.getRouteConnectionInfo());
			}
		}
	}

	/**
	 * Routing messages are handled by onRoutingMessage. Any other message is delivered by
	 * routeMessage, and exceptions from it are logged rather than thrown back to the transport.
	 */
	public void notifyMessageReceived(AMessage message, Address destination,
			IRouteTransport routeTransport) {
		if (message instanceof ARoutingMessage) {
			onRoutingMessage(routeTransport, (ARoutingMessage) message);
		} else {
			try {
				routeMessage(message, destination);
			} catch (Exception e) {
				getFeedbackChannel().error(
						sModule,
						"Failed to route message: "
								+ message.toString(destination), e);
			}
		}
	}

	public IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

	private void onRoutingMessage(IRouteTransport routeTransport,
			ARoutingMessage message) {
		if (message instanceof AddRouteMessage) {
			// we increase hops by 1,
			// since we are like 1 hop away
			AddRouteMessage addRouteMessage = (AddRouteMessage) message;
			addRoute(addRouteMessage.getPostOffice(), routeTransport,
					addRouteMessage.getHops() + 1);
		} else if (message instanceof RemoveRouteMessage) {
			RemoveRouteMessage removeRouteMessage = (RemoveRouteMessage) message;
			PostOfficeSpecifier removedPO = removeRouteMessage.getPostOffice();

			// The route is removed only if it runs over the transport that reported the removal. A
			// route to the same post office learned through another transport is kept.
			Route theRoute = fRouteTable.getRoute(removedPO);
			if (theRoute != null && theRoute.getRouteTransport() == routeTransport) {
				removeRoute(theRoute);
			}
		} else if (message instanceof AckMessage) {
			// Null until connectToServerHub has run at least once, so an early AckMessage is
			// ignored.
			if (fConnectionLatch != null) {
				fConnectionLatch.countDown();
			}
		} else if (message instanceof RegistryAvailableMessage) {
			// Learned from a peer; fIsGlobalRegistryOwner is left unchanged, so this hub does not
			// re-announce the address.
			fRegistryAddress = ((RegistryAvailableMessage) message).getAddress();
		} else {
			getFeedbackChannel().error(sModule,
					"Unknown routing message: " + message);
			Assertion.wilyAssert(false, "Unknown routing message: " + message);
		}
	}

	/*
	 * Closes the outgoing connection to the remote hub.
	 */
	public void debug_dropRemoteConnection() {
		closeOutgoingConnections();
	}

	/**
	 * Affects only the connection made by connectToServerHub; routes on it are not removed here.
	 */
	private void closeOutgoingConnections() {
		if (fOutgoingConnection != null) {
			fOutgoingConnection.close();
		}
	}

	public Executor getAsyncExecutor() {
		return fAsyncExecutionQueue;
	}

	public Executor getExceptionAsyncExecutor() {
		return fExceptionAsyncExecutionQueue;
	}

	public Executor getRouteDownExecutor() {
		return fRouteDownQueue;
	}

	public ClassLoaderManager getClassLoaderManager() {
		return fClassLoaderManager;
	}

	@Deprecated
	public Map<ClassLoader, String> getRegisteredClassLoaders() {
		return fClassLoaderManager.getRegisteredClassLoaders();
	}

	public IKeyedClassLoader getKeyedClassLoader() {
		return fClassLoaderManager.getKeyedClassLoader();
	}

	@Deprecated
	public Map<String, ClassLoader> getRegisteredClassLoadersByClassName() {
		return fClassLoaderManager.getRegisteredClassLoadersByClassName();
	}

	public void registerClassLoader(ClassLoader cl, String clName) {
		fClassLoaderManager.registerClassLoader(cl, clName);
	}

	public void unregisterClassLoader(ClassLoader cl, String clName) {
		fClassLoaderManager.unregisterClassLoader(cl, clName);
	}

	public void addKeyedClassLoader(IKeyedClassLoader clMap) {
		fClassLoaderManager.addKeyedClassLoader(clMap);
	}

	public void removeKeyedClassLoader(IKeyedClassLoader clMap) {
		fClassLoaderManager.removeKeyedClassLoader(clMap);
	}

	public IRegistryServiceLocal getLocalRegistry() {
		return fLocalRegistry;
	}

	// tracks corrupted messages reported by transports
	
	public synchronized void incrementCorruptedMessageCount() {
		fCorruptedMessageCount++;
	}
	
	public synchronized int getCorruptedMessageCount() {
		return fCorruptedMessageCount;
	}

	// current queue lengths of the hub's executors
	public Map<String,Integer> getSupportabilityMetricsValues() {
		// Each value is the number of tasks waiting in that executor's queue at the moment of the
		// call.
		Map<String,Integer> map = new HashMap<String,Integer>(3);
		map.put("Async Exection Queue Length", 
				new Integer(fAsyncExecutionQueueInternal.size()));
		map.put("Route Down Queue Length", 
				new Integer(fRouteDownQueueInternal.size()));
		map.put("Exception Async Exection Queue Length", 
				new Integer(fExceptionAsyncExecutionQueueInternal.size()));
		return map;
	}
}
