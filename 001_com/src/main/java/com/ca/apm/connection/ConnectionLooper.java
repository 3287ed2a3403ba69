package com.ca.apm.connection;

import com.ca.apm.connection.location.ServerLocationProvider;
import com.ca.apm.connection.location.SingleLocationProvider;

/**
 * A generic class that handles connection logic by enabling
 * server connection logic to be self-contained. It will retry connecting in case of any
 * failures or exceptions
 *
 * @param <T> type of the server location
 */
public abstract class ConnectionLooper<T> implements Runnable {
    private final String name;
    protected final ServerLocationProvider<T> locationProvider;
    protected final WaitDelayStrategy delayStrategy;
    protected final LogWrapper logger;

    /**
     * Dedicated monitor for the worker's waits, kept apart from the monitor on this that start()
     * and stop() hold, so a waiting worker never blocks those calls.
     */
    private final Object lock = new Object();

    /**
     * Volatile because these flags are written by callers of start(), stop() and
     * onConnectionInterrupted() and read by the worker thread.
     */
    private volatile boolean started = false;
    private volatile boolean connectionAlive = false;
    private volatile boolean canRun = true;

    // Set in start(), used in stop() and by run() to tell whether it is still the current worker
    private volatile Thread worker;

    /**
     * Create the thread to manage the connection
     *
     * @param name a name to give to the thread that is started
     * @param logger a logger object
     * @param serverLocationProvider a provider of server location
     * @param delayStrategy a wait delay strategy
     */
    public ConnectionLooper(String name, LogWrapper logger, ServerLocationProvider<T> serverLocationProvider, WaitDelayStrategy delayStrategy) {
        verifyNotNull(name, "name");
        verifyNotNull(logger, "logger");
        verifyNotNull(serverLocationProvider, "locationProvider");
        verifyNotNull(delayStrategy, "delayStrategy");

        // The thread name and all log messages use this suffixed form, e.g. "orders" becomes
        // "orders connection thread".
        this.name = name + " connection thread";
        this.logger = logger;
        this.locationProvider = serverLocationProvider;
        this.delayStrategy = delayStrategy;
    }

    /**
     * Convenience method to construct a connection with a single server location.
     * Also see {@link #ConnectionLooper(String, LogWrapper, ServerLocationProvider, WaitDelayStrategy)}
     */
    public ConnectionLooper(String name, LogWrapper logger, T singleServerLocation, WaitDelayStrategy delayStrategy) {
        this(name, logger, new SingleLocationProvider<>(singleServerLocation), delayStrategy);
    }

    @Override
    public void run() {
        logger.info("Starting " + name + ". Initializing");
        // Runs on the worker thread once per start(), before the first connection attempt.
        initialize();

        while(canRun && Thread.currentThread() == worker) {
            // On the first iteration, this is false, so it will attempt to connect.
            // On subsequent iterations, assume that the connection is not alive until
            // proven otherwise by connect() returning true.
            try {
                // Cleared before each attempt so that a false return or an exception leaves it
                // false and the retry-delay branch is taken.
                connectionAlive = false;
                logger.info("Attempting connection");

                // Get last time for logging purposes
                long start = System.currentTimeMillis();

                if (connect()) {
                    logger.info("Connection succeeded.");
                    // Set before onConnectionReady() so that an interruption reported while it runs
                    // is not overwritten. If it throws, the connection is marked not alive again,
                    // disconnect() runs and the delay is not reset.
                    connectionAlive = true;
                    onConnectionReady();
                    delayStrategy.resetDelay();
                    long elapsedTime = System.currentTimeMillis() - start;
                    logger.info("Connection established in " +  elapsedTime + " ms.");
                }

            } catch (Exception e) {
                connectionAlive = false;
                logger.error("Exception during connection activity. Connection not successful.", e);
                // connect() may have done part of its work before throwing, so the subclass gets a
                // chance to release it.
                disconnect();
            }

            try {
                // While connected the worker waits with no timeout; only notify from
                // onConnectionInterrupted() or an interrupt from stop() wakes it.
                if (connectionAlive) {
                    //Wait until gracefully disconnected before attempting another connection
                    synchronized (lock) {
                        logger.info("Connection thread going to sleep");
                        // Any wakeup leads to another pass of the loop, which rechecks canRun and
                        // then tries to connect again.
                        if (connectionAlive) {
                            lock.wait();
                        }
                        logger.info("Connection thread is now awake");
                    }
                } else {
                    //Wait and try to connect again later
                    long delayInMillis = delayStrategy.getNextDelayInMillis();

                    synchronized (lock) {
                        logger.info("Connection was not successful. Will wait for " + delayInMillis + " ms before next attempt");
                        //Need to use a monitor so that thread can be interrupted
                        lock.wait(delayInMillis);
                    }
                }
            } catch (InterruptedException e) {
                // Most likely shutting down. Just note it in the log.
                logger.error(name + " interrupted.", e);
            }
        }
    }

    /**
     * Performs initialization tasks. Invoked at the beginning of each thread run.
     * @see #run()
     */
    public abstract void initialize();

    /**
     * Attempt to connect to a server. Subclasses should provide an implementation.
     * This function should not do any work that may result in a transaction.
     *
     * The following methods may be useful:
     * <ul>
     *     <li>{@link #onConnectionReady()}</li>
     *     <li>{@link #disconnect()}</li>
     * </ul>
     *
     * @return true if successfully connected. In most cases, if an error/exception occurs, connect should return false
     *        to indicate failure.
     * @see #disconnect()
     */
    public abstract boolean connect();

    /**
     * Disconnect from the server. Subclasses should provide an implementation.
     * This method may be called even if a call to {@link #connect()} did not complete,
     * or failed.
     */
    public abstract void disconnect();

    /**
     * Perform final work to bring the connection into a ready state. Must be implemented by subclasses.
     * Called from {@link #run()}, after {@link #connect()} returns true.
     *
     * If this methods throws an exception, then the caller thinks connect has failed and then calls {@link #disconnect()}
     */
    public abstract void onConnectionReady() throws Exception;

    /**
     * Subclasses should call this method to notify connection looper that the connection dropped.
     * This can be called from any thread - indicates that something not initiated by the looper is causing
     * disconnection.
     * This will call the same workflow that is used when {@link #connect()} returns false.
     */
    public void onConnectionInterrupted() {
        // Disconnect first, then mark not alive, so that the woken worker takes the reconnect
        // path.
        disconnect();
        connectionAlive = false;

        synchronized (lock) {
            logger.info("Notifying connection thread to wake up");
            // notify() wakes one waiter; the worker is the only thread that waits on this lock.
            lock.notify();
        }
    }

    /**
     * Start the connection thread.
     */
    public synchronized void start() {

        // A looper can be restarted after stop(), which creates a new thread, but it cannot be
        // started twice without a stop().
        if (started) {
            throw new IllegalStateException("Connection looper already started");
        }
        canRun = true;
        worker = new Thread(this, name);
        worker.start();
        started = true;
    }

    /**
     * Stop the connection thread.
     */
    public synchronized void stop() {
        if (!started) {
            throw new IllegalStateException(name + " connection thread is not started yet");
        }
        logger.info("Stopping " + name);
        // canRun is cleared before the interrupt so that the woken worker leaves the loop instead
        // of reconnecting.
        canRun = false;
        disconnect();
        worker.interrupt();
        started = false;
    }

    /** @return The name of this connection thread */
    public String getName() {
        return name;
    }

    /**
     * Simple helper to verify an object is not null, and throw an exception if it is.
     */
    private static void verifyNotNull(Object object, String objName) {
        if (null == object) {
            throw new IllegalArgumentException(objName + " cannot be null");
        }
    }

    /**
     * @return true if this thread is currently running, false if {@link #stop()} was previously called
     */
    public boolean isRunning() {
        // Reflects start()/stop() calls, not thread liveness: after stop() the worker may still be
        // finishing its current pass.
        return started;
    }

    /**
     * @return the ServerLocationProvider object used by this connection looper
     */
    public ServerLocationProvider getLocationProvider() {
        return locationProvider;
    }

    /**
     * @return the WaitDelayStrategy object used by this connection looper
     */
    public WaitDelayStrategy getDelayStrategy() {
        return delayStrategy;
    }
}
