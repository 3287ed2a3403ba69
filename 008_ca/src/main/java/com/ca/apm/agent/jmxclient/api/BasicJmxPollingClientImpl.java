/*
 * Keeps a set of wanted JMX nodes and, for each one, connects and runs a periodic poller. A
 * request goes through startPolling, then startPollingNew (limit check and recording the node),
 * then a discovery task, then startPollingNode, which connects, builds a JmxNodePoller and
 * schedules it. Failed connections and re-registration requests loop back through rediscover. A
 * scheduled pool only times tasks and hands each run to a second pool that does the work.
 * configuredNodes is the wanted set and pollingTasks the running set, and listeners are told of
 * starts and stops.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.ConnectionUtils;
import com.ca.apm.agent.jmxclient.ControlledErrorLogger;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.atc.JmxAtcService;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.transformer.dynamic.IOverheadListener;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

class BasicJmxPollingClientImpl implements JmxPollingClient,IOverheadListener {

	public static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
	private static final ControlledErrorLogger ERROR_LOGGER = Configuration
			.createErrorLoggerInstance();

	/**
	 * Running pollers by node. An entry is stored before its schedule exists, so its future can
	 * briefly be null.
	 */
	private final Map<JmxNodeInfo, ContextualFuture> pollingTasks = new ConcurrentHashMap<JmxNodeInfo, ContextualFuture>();
	/**
	 * Nodes the caller wants polled, whether connected yet or not. isPolling and the connection
	 * limit count this set, not pollingTasks.
	 */
	private final Set<JmxNodeInfo> configuredNodes = Collections
			.newSetFromMap(new ConcurrentHashMap<JmxNodeInfo, Boolean>());
	// Nodes stopped for absolute low overhead mode, restarted when default mode returns.
	private final Set<JmxNodeInfo> pausedNodes = Collections
			.newSetFromMap(new ConcurrentHashMap<JmxNodeInfo, Boolean>());
	/**
	 * True while absolute low mode has paused polling. The next DEFAULT mode change uses it to
	 * announce pollers and restart paused nodes.
	 */
	private volatile boolean pausedForOverhead = false;
	/**
	 * Taken by removeConfigNode and around the check-and-register step in startPollingNode. This
	 * keeps a node removed during a connect attempt from getting a poller afterwards.
	 */
	private final Lock configUpdate = new ReentrantLock();
	private final ConnectionStatusUpdater statusUpdater = new ConnectionStatusUpdater();

	/**
	 * Only fires tasks on time. scheduledPoolProxy forwards each run to scalablePool.
	 */
	private final ScheduledThreadPoolExecutor schedulingBoundedPool;
	private final ThreadPoolExecutor scalablePool;

	private final TaskExecutor scheduledPoolProxy;

	/**
	 * Milliseconds to wait before retrying discovery of a node that failed to connect or asked to
	 * re-register.
	 */
	private final long reconnectionInterval;

	protected volatile boolean isClosed = false;
	private final Set<JmxPollingEventListener> listeners = new HashSet<JmxPollingEventListener>();

	public BasicJmxPollingClientImpl() {
		this(Configuration.getDiscoveryIntervalMillis(), true);
	}
	
	public BasicJmxPollingClientImpl(boolean isAtcSupportRequired) {
		this(Configuration.getDiscoveryIntervalMillis(), isAtcSupportRequired);
	}

	/**
	 * The proxy is created before scalablePool is assigned. This works because the proxy reads the
	 * scalablePool field only when a task fires.
	 */
	private BasicJmxPollingClientImpl(final long reconnectionInterval, boolean isAtcSupportRequired) {

		this.reconnectionInterval = reconnectionInterval;
		ScheduledThreadPoolExecutor pool = createNewBoundedThreadPool();
		this.scheduledPoolProxy = createAbstractExecutorInstance(pool);
		this.schedulingBoundedPool = pool;
		this.scalablePool = new TaskTimeoutThreadPool(15L, TimeUnit.SECONDS, scheduledPoolProxy);


		if (isAtcSupportRequired && Configuration.shouldBuildAtcMap()) {
			listeners.add(new JmxAtcService(schedulingBoundedPool));
		}

		// statusUpdater is always registered. The ATC listener is added only when requested and
		// enabled by configuration.
		listeners.add(statusUpdater);
		// A client made in absolute low mode announces its pollers when default mode returns.
		pausedForOverhead = OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode();
		OverheadAdministrator.registerOverheadControlSubscriber(this);

	}

	@Override
	public void startPolling(Set<JmxNodeInfo> nodes) {

		LOGGER.logDebugMessage("JMX polling requested for nodes: " + nodes);

		// After close, requests are dropped with only a debug message.
		if (isClosed) {

			LOGGER.logDebugMessage("JMX polling client is closed");

			// XXX: What else can be the reaction here ?
			return;
		}

		startPollingNew(nodes);
	}

	@Override
	public void startPolling(JmxNodeInfo node) {
		startPolling(getAsSet(node));
	}

	@Override
	public void startPolling(String host, int port) {
		startPolling(new JmxNodeInfo(host, port));
	}

	@Override
	public Set<JmxNodeInfo> getConfigNodes() {
		// Returns a copy, so callers can iterate it while nodes are added or removed.
		return new HashSet<JmxNodeInfo>(configuredNodes);
	}

	public int getConfigNodeCount() {
		return configuredNodes.size();
	}

	protected void addToConfigNodes(Set<JmxNodeInfo> nodes) {
		configuredNodes.addAll(nodes);
	}

	protected void addToConfigNodes(JmxNodeInfo node) {
		configuredNodes.add(node);
	}

	/**
	 * Holds configUpdate so that a removal cannot land between the isPolling check and the put in
	 * startPollingNode.
	 */
	protected boolean removeConfigNode(JmxNodeInfo node) {
		configUpdate.lock();
		try {
			return configuredNodes.remove(node);
		} finally {
			configUpdate.unlock();
		}
	}

	@Override
	public boolean isPolling(JmxNodeInfo node) {
		// True as soon as a node is requested, even before any connection succeeds.
		return configuredNodes.contains(node);
	}

	private Set<JmxNodeInfo> getCurrentNodes() {
		return pollingTasks.keySet();
	}

	@Override
	public void close() {

		if (isClosed) {
			return;
		}
		// Stopping runs while listeners are still registered, so they receive stop notifications.
		// After that the scheduler is shut down and the listeners are dropped.
		stopPolling();
		stopDiscovery();
		listeners.clear();
		isClosed = true;
	}

	private void submitDiscoveryTask(Set<JmxNodeInfo> nodes) {
		scheduledPoolProxy.submit(createDiscoveryTask(nodes));
	}

	/**
	 * Does nothing when the sets are equal. Otherwise every existing node is stopped and the whole
	 * new set is started, so unchanged nodes are reconnected too. Stopping first also frees their
	 * slots in the connection limit.
	 */
	@Deprecated
	public void update(Set<JmxNodeInfo> nodes) {

		// update settings. create new pollers,stop existing ones
		// if current nodes and saved nodes are same, nothing to do

		Set<JmxNodeInfo> existing = getConfigNodes();
		if (!nodes.equals(existing)) {
			LOGGER.logDebugMessage("JMX nodes list changed. Existing nodes: "
					+ existing + ", New nodes: " + nodes);
			LOGGER.logDebugMessage("Restarting polling client");
			stopPolling(existing);
			startPolling(nodes);
		}
	}

	private void rediscover(final JmxNodeInfo node) {
		// A node stopped in the meantime is not retried. Each call schedules a single attempt
		// after reconnectionInterval.
		if (getConfigNodes().contains(node)) {
			LOGGER.logDebugMessage("Submitting rediscovery task for server:"
					+ node.getHostPort());
			scheduledPoolProxy.schedule(createDiscoveryTask(getAsSet(node)),
					reconnectionInterval, TimeUnit.MILLISECONDS);
		}
	}

	private Runnable createDiscoveryTask(final Set<JmxNodeInfo> nodes) {
		return new Runnable() {
			@Override
			public void run() {
				// AsyncTask discards the work pool's future, so any exception not logged here
				// would go unseen.
				try {

					discover(nodes);

				} catch (Exception e) {
					ERROR_LOGGER.logError(
							"JMX Discovery Failed for nodes " + nodes, e);
				}
			}
		};
	}

	private void discover(Set<JmxNodeInfo> jmxNodes) {
		LOGGER.logDebugMessage("Running connection discovery for servers: "
				+ jmxNodes);
		for (JmxNodeInfo node : jmxNodes) {
			startPollingNode(node);
		}
	}

	private ScheduledThreadPoolExecutor createNewBoundedThreadPool() {
		// After shutdown, pending periodic and delayed tasks are dropped. Cancelled tasks leave
		// the queue immediately instead of waiting for their due time.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
				Configuration.getInitialPoolSize(),
				Utils.createNewThreadFactoryInstance("work scheduling thread"));
		executor.setMaximumPoolSize(Configuration.getMaxPoolSize());
		executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		executor.setRemoveOnCancelPolicy(true);
		return executor;
	}

	private void stopDiscovery() {
		if (schedulingBoundedPool != null) {
			// shutdownNow also interrupts scheduler threads that are dispatching at the moment.
			schedulingBoundedPool.shutdownNow();
		}
	}

	/**
	 * FOR INTERNAL USE ONLY
	 */

	protected void startPollingNew(Set<JmxNodeInfo> nodes) {

		if (nodes.isEmpty()) {
			return;
		}
		// compare with the connection limit; the request is ignored if it
		// would be exceeded.
		int maxConnections = Configuration.getMaxJmxConnections();
		// The request is all or nothing, and the size counts nodes that are already configured.
		// For example, with a limit of 10, 8 configured and 3 requested, 11 exceeds 10 and no node
		// is added.
		if ((getConfigNodeCount() + nodes.size()) > maxConnections) {
			LOGGER.logDebugMessage("Ignoring polling request for new nodes: "
					+ nodes
					+ " because it will make agent exceed Jmx connections limit of "
					+ maxConnections);
			return;
		}
		addToConfigNodes(nodes);

		LOGGER.logDebugMessage("Using existing executor for polling new nodes: "
				+ nodes);
		submitDiscoveryTask(nodes);
	}

	/**
	 * Returns the existing poller if one is running, otherwise the new task. It returns null after
	 * a failure, once a retry has been scheduled.
	 */
	private PollingBehavior startPollingNode(final JmxNodeInfo node) {

		boolean isLocalConnection = false;
		// Non-null while this method still owns an open connector that it must close on every exit
		// path.
		JMXConnector openedConnector = null;
		try {
			ContextualFuture scheduledFuture = pollingTasks.get(node);
			if (scheduledFuture != null) {
				LOGGER.logDebugMessage("Jmx Poller already exists for server "
						+ node.getConnInfo().getHostPort()
						+ ".Skipped starting new one.");
				return scheduledFuture.getPollingTask();
			}

			final JMXConnector connector = ConnectionUtils
					.getJmxServerConnector(node.getConnInfo());
			openedConnector = connector;

			final MBeanServerConnection mbeanServer;
			JmxConnectionInfo connInfo = node.getConnInfo();
			// A port of 0 selects this JVM's platform MBean server. The connector is still opened
			// and is handled like a remote one.
			if (connInfo.getHostPort().endsWith(":0")) {
				// we are doing local connection.
				isLocalConnection = true;
				mbeanServer = ManagementFactory.getPlatformMBeanServer();
			} else {
				mbeanServer = connector.getMBeanServerConnection();
			}
			LOGGER.logInfoMessage("Jmx client successfully connected to server "
					+ node.getConnInfo().getHostPort());

			// In absolute low mode the start is not announced here. setOverheadMode announces it
			// when DEFAULT mode returns.
			if (OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode()) {
				notifyListenersOnStart(node);
			}
			
			// Run by the poller when it stops. It notifies listeners, removes and cancels the
			// schedule, and closes the connector this poller owns.
			Runnable onStopCallback = new Runnable() {
				@Override
				public void run() {
					notifyListenersOnStop(node);
					cancelPollingTask(node);
					if (connector != null) {
						ConnectionUtils.closeJmxServerConnector(connector);
					}
				}
			};

			Runnable reregisterCallback = new Runnable() {
				@Override
				public void run() {
					rediscover(node);
				}
			};

			/*
			 * XXX: We may have to create polling task with our own
			 * ScheduledExecutorService instead of passing it here for
			 * scheduling
			 */
			final PollingTask task = new JmxNodePoller(Configuration.getAgent(),
					mbeanServer, node, onStopCallback, reregisterCallback,scheduledPoolProxy);

			ContextualFuture contextFuture = new ContextualFuture(task);

			ContextualFuture result = pollingTasks.get(node);
			// ContextualFuture keeps identity equality, so a fresh instance never equals a stored
			// one. This branch therefore runs whenever another discovery stored a poller during
			// the connect.
			if (result != null && !result.equals(contextFuture)) {
				LOGGER.logDebugMessage("Jmx Poller already exists(2) for server  "
						+ node.getConnInfo().getHostPort());
			} else {

				// 2. acquire lock for target nodes modification.
				configUpdate.lock();

				try {
					// 3. check if node is still part of target nodes.
					if (isPolling(node) && !pollingTasks.containsKey(node)) {

						// The entry is stored before scheduling so that concurrent discoveries see
						// it. Clearing openedConnector hands the connector to onStopCallback.
						pollingTasks.put(node, contextFuture);
						openedConnector = null;
						// The two-argument overload starts the first run with zero delay. After
						// that it runs once per node-specific polling interval.
						ScheduledFuture<?> future = scheduledPoolProxy
								.scheduleAtFixedRate(
										task,
										Configuration
												.getPollingIntervalMillis(node),
										TimeUnit.MILLISECONDS);
						// 4. schedule task.
						contextFuture.setFuture(future);

						LOGGER.logDebugMessage("Scheduled Poller for server "
								+ node.getConnInfo().getHostPort());

					} else {
						LOGGER.logDebugMessage("Skipped creating poller for server: "
								+ node.getConnInfo().getHostPort()
								+ " Because it has been removed from target nodes or already has a poller");
					}
				} finally {
					// 3.1 release lock.
					configUpdate.unlock();
				}
			}
			// Reached when no poller took the connector, for example because a duplicate poller
			// existed or the node was removed.
			if (openedConnector != null) {
				ConnectionUtils.closeJmxServerConnector(openedConnector);
				openedConnector = null;
			}
			logDiagnosticInfo();
			return task;
		} catch (Throwable e) {

			// Local connection failures are logged as a warning, with details at debug level.
			// Remote failures go through the error logger.
			if (isLocalConnection) {
				LOGGER.logWarningMessage("JMX Connection Failed to Server "
						+ node.getConnInfo().getHostPort());
				LOGGER.logDebugMessage("JMX Connection Exception: ", e);

			} else {

				ERROR_LOGGER.logError("JMX Connection Failed to Server "
						+ node.getConnInfo().getHostPort(), e);
			}

			if (openedConnector != null) {
				ConnectionUtils.closeJmxServerConnector(openedConnector);
			}
			// Retries after reconnectionInterval, but only if the node is still configured.
			rediscover(node);
		}

		return null;
	}

	private void notifyListenersOnStart(JmxNodeInfo node) {
		for (JmxPollingEventListener listener : listeners) {
			listener.notifyOnPollingStart(node);
		}
	}

	private void notifyListenersOnStop(JmxNodeInfo node) {
		for (JmxPollingEventListener listener : listeners) {
			listener.notifyOnPollingStop(node);
		}
	}

	private void cancelPollingTask(final JmxNodeInfo node) {
		// The mapping is removed first so that a later discovery can register a new poller for the
		// node.
		ContextualFuture cf = pollingTasks.remove(node);
		if (cf != null) {
			logDiagnosticInfo();
			ScheduledFuture<?> pollingTask = cf.getFuture();

			// This cancels only the scheduler trigger. A run already handed to scalablePool is not
			// affected.
			if (pollingTask != null && pollingTask.cancel(true)) {
				LOGGER.logDebugMessage("Cancelled polling task for node: "
						+ node);
			}
		}
	}

	@Override
	public void stopPolling(JmxNodeInfo node) {

		LOGGER.logDebugMessage("Stopping JMX polling for node: " + node);
		// Removing the node here means a later return to DEFAULT mode will not restart a node that
		// was stopped on purpose.
		pausedNodes.remove(node);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.logTraceMessage("Current configured nodes: "
					+ getConfigNodes());
		}

		// Nodes that are not configured are ignored. A node that is configured but not yet
		// connected only leaves configuredNodes, and its pending discovery then skips it.
		if (removeConfigNode(node)) {

			ContextualFuture cf = pollingTasks.get(node);
			if (cf != null) {

				cf.getPollingTask().stop();
			}
			statusUpdater.remove(node);
		}

	}

	@Override
	public void stopPolling(Set<JmxNodeInfo> nodes) {

		for (JmxNodeInfo node : nodes) {
			stopPolling(node);
		}
	}

	private void stopPolling() {

		LOGGER.logDebugMessage("Stopping polling client");

		// Iterates a copy, because each stopPolling removes from configuredNodes. Every configured
		// node also gets an explicit stop notification.
		for (JmxNodeInfo node : getConfigNodes()) {
			stopPolling(node);
			notifyListenersOnStop(node);
		}

		// Only now is the work pool shut down, so that already queued work can still finish.
		scalablePool.shutdown();
	}

	private static Set<JmxNodeInfo> getAsSet(JmxNodeInfo node) {
		Set<JmxNodeInfo> nodes = new HashSet<JmxNodeInfo>();
		nodes.add(node);
		return nodes;
	}

	/**
	 * Pairs a poller with its schedule handle. The handle is set after the pair is already visible
	 * in pollingTasks.
	 */
	private class ContextualFuture {

		/**
		 * Volatile because the handle is written under the lock but read by cancelPollingTask on
		 * other threads.
		 */
		private volatile ScheduledFuture<?> future;
		private final PollingTask task;

		ContextualFuture(PollingTask task) {
			this.task = task;
		}

		public ScheduledFuture<?> getFuture() {
			return future;
		}

		public void setFuture(ScheduledFuture<?> future) {
			this.future = future;
		}

		public PollingTask getPollingTask() {
			return task;
		}
	}

	/**
	 * Every schedule or submit goes to the bounded scheduler wrapped in an AsyncTask. Each firing
	 * therefore only hands the real task to scalablePool, and the returned futures wrap the
	 * scheduler's futures.
	 */
	private TaskExecutor createAbstractExecutorInstance(
			final ScheduledThreadPoolExecutor schedulingBoundedPool) {

		return new TaskExecutor() {

			@Override
			public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
					long period, TimeUnit unit) {

				return scheduleAtFixedRate(task, 0L, period, unit);
			}

			@Override
			public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
					long delay, long period, TimeUnit unit) {
				return wrapAsAsyncFuture(schedulingBoundedPool
						.scheduleAtFixedRate(wrapAsAsyncTask(task), delay,
								period, unit));
			}

			@Override
			public ScheduledFuture<?> schedule(Runnable task, long period,
					TimeUnit unit) {
				return wrapAsAsyncFuture(schedulingBoundedPool.schedule(
						wrapAsAsyncTask(task), period, unit));
			}

			@Override
			public Future<?> submit(Runnable task) {
				return new AsyncFuture<>(schedulingBoundedPool
						.submit(wrapAsAsyncTask(task)));
			}

			private Runnable wrapAsAsyncTask(Runnable task) {
				return new AsyncTask(scalablePool, task);
			}

			private ScheduledFuture<?> wrapAsAsyncFuture(
					ScheduledFuture<?> future) {
				return new AsyncScheduledFuture<>(future);
			}
		};
	}

	/**
	 * Runs on a scheduler thread and only submits the task to the pool. The pool's future is
	 * discarded.
	 */
	private static class AsyncTask implements Runnable {

		private final ThreadPoolExecutor pool;
		private final Runnable task;

		AsyncTask(ThreadPoolExecutor pool, Runnable task) {
			this.pool = pool;
			this.task = task;
		}

		@Override
		public void run() {
			pool.submit(task);
		}
	}

	/**
	 * Forwards only cancel and isCancelled. The other methods throw UnsupportedOperationException.
	 */
	private static class AsyncFuture<T> implements Future<T> {

		final Future<T> delegate;

		AsyncFuture(Future<T> future) {
			this.delegate = future;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return delegate.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return delegate.isCancelled();
		}

		@Override
		public boolean isDone() {
			throw new UnsupportedOperationException("not supported");
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			throw new UnsupportedOperationException("not supported");
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException,
				ExecutionException, TimeoutException {
			throw new UnsupportedOperationException("not supported");
		}

	}

	/**
	 * Also forwards delay and ordering, so the wrapper can stand in for the scheduler's future.
	 */
	private static class AsyncScheduledFuture<T> extends AsyncFuture<T>
			implements ScheduledFuture<T> {

		final ScheduledFuture<T> delegate;

		AsyncScheduledFuture(ScheduledFuture<T> future) {
			super(future);
			this.delegate = future;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return delegate.getDelay(unit);
		}

		@Override
		public int compareTo(Delayed o) {
			return delegate.compareTo(o);
		}
	}

	/**
	 * Registers a server lifecycle listener to this client.
	 * 
	 * @param listener
	 *            to be notified on server lifecycle events.
	 * @return true, if registers the listener else, returns false.
	 */
	@Override
	public boolean addEventListener(JmxPollingEventListener listener) {
		// Returns false when closed or when the listener is already registered.
		return isClosed ? false : listeners.add(listener);
	}

	/**
	 * De-registers an already registered server lifecycle listener.
	 * 
	 * @param listener
	 *            to be de-registered.
	 * @return true, if de-registers an already registered listener else, returns
	 *         false.
	 */
	@Override
	public boolean removeEventListener(JmxPollingEventListener listener) {
		return isClosed ? false : listeners.remove(listener);
	}

	/**
	 * Does nothing unless trace logging is on.
	 */
	private void logDiagnosticInfo() {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.logTraceMessage("pollingTasks size = " + pollingTasks.size());
			LOGGER.logTraceMessage("pollingTasks = " + pollingTasks);
			LOGGER.logTraceMessage("schedulingBoundedPool queue size = "
					+ schedulingBoundedPool.getQueue().size());
			LOGGER.logTraceMessage("schedulingBoundedPool active thread count = "
					+ schedulingBoundedPool.getActiveCount());
			LOGGER.logTraceMessage("scalablePool active thread count = "
					+ scalablePool.getActiveCount());
		}
	}



	// Stops all polling in absolute low overhead mode and restarts it for the
	// nodes it stopped in default mode.
	public void setOverheadMode(OverheadMode mode) {
		// stopPolling removes nodes from pausedNodes, so the nodes must be added back only after
		// it runs.
		if(mode == OverheadMode.ABSOLUTE_LOW) {
			Set<JmxNodeInfo> nodes = getConfigNodes();
			stopPolling(nodes);
			pausedNodes.addAll(nodes);
			pausedForOverhead = true;
		}
		// Only a switch back from a pause reacts. A DEFAULT notice without a prior pause does
		// nothing.
		if(mode == OverheadMode.DEFAULT && pausedForOverhead) {
			pausedForOverhead = false;
			// Pollers started in absolute low mode were not announced.
			for(JmxNodeInfo node : new HashSet<JmxNodeInfo>(getCurrentNodes())) {
				notifyListenersOnStart(node);
			}
			Set<JmxNodeInfo> nodes = new HashSet<JmxNodeInfo>(pausedNodes);
			pausedNodes.removeAll(nodes);
			// Nodes that were configured again while paused are skipped. For example, if A and B
			// were paused and B was re-added, only A restarts.
			nodes.removeAll(getConfigNodes());
			startPolling(nodes);
		}
	}
	
	public OverheadMode getCurrentOverheadMode() {
		return null;
	}
	
	/**
	 * A live view of pollingTasks, not a copy, so it changes as pollers start and stop.
	 */
	public Set<JmxNodeInfo> getActiveNodes() {
		return pollingTasks.keySet();
	}
	
	
}
