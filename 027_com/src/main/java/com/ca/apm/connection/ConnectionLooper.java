package com.ca.apm.connection;

import com.ca.apm.connection.location.ServerLocationProvider;
import com.ca.apm.connection.location.SingleLocationProvider;

/**
 * This class implements basic logic behind connection looping.
 * Subclass this to implement your custom logic behind initialization, connection establishing and disconnections.
 */
public abstract class ConnectionLooper<T> implements Runnable {

    private final String name;
    protected final ServerLocationProvider<T> locationProvider;
    protected final WaitDelayStrategy delayStrategy;
    protected final LogWrapper logger;

    private final Object lock = new Object();
    private volatile boolean started = false;
    private volatile boolean connectionAlive = false;
    private volatile boolean canRun = true;
    // Also read by run() to tell whether it is still the current worker
    private volatile Thread worker;

    /**
     * Constructor
     * @param name thread name
     * @param loggerWrapper logger
     * @param locationProvider connection location provider
     * @param delayStrategy algorithm to be used in event connection fails
     */
    public ConnectionLooper(String name, LogWrapper loggerWrapper, ServerLocationProvider<T> locationProvider, WaitDelayStrategy delayStrategy) {
        // Each argument is checked up front, so the worker thread never meets a null collaborator.
        // The stored name gets " connection thread" appended and also names the worker thread.
        verifyNotNull(name, "name");
        verifyNotNull(loggerWrapper, "logger");
        verifyNotNull(locationProvider, "locationProvider");
        verifyNotNull(delayStrategy, "delayStrategy");

        this.name = name + " connection thread";
        logger = loggerWrapper;
        this.locationProvider = locationProvider;
        this.delayStrategy = delayStrategy;
    }

    /**
     *
     * Constructor
     * @param name thread name
     * @param loggerWrapper logger
     * @param singleLocation (the only) connection location
     * @param delayStrategy algorithm to be used in event connection fails
     */
    public ConnectionLooper(String name, LogWrapper loggerWrapper, T singleLocation, WaitDelayStrategy delayStrategy) {
        this(name, loggerWrapper, new SingleLocationProvider(singleLocation), delayStrategy);
    }

    @Override
    public void run() {

        logger.info("Starting " + name + ". Initializing");
        initialize();

        // Each pass either connects and then parks until woken, or fails and waits the strategy's
        // delay before retrying.
        while (canRun && Thread.currentThread() == worker) {

            try {

                // Cleared before every attempt, so it turns true only after connect succeeds.
                connectionAlive = false;

                if (!delayStrategy.exceptionLoggingMuted()) {
                    logger.info("Attempting connection");
                }

                long start = System.currentTimeMillis();
                if (connect()) {

                    logger.info("Connection succeeded.");
                    // Set before onConnectionReady so that an interruption reported while it runs
                    // is not overwritten. An exception goes to the catch below, which clears it
                    // again and calls disconnect.
                    connectionAlive = true;
                    onConnectionReady();

                    // A success restarts the backoff and unmutes logging for the next run of
                    // failures.
                    delayStrategy.resetDelay();

                    long elapsed = System.currentTimeMillis() - start;
                    logger.info("Connection established in " + elapsed + " ms.");
                }


            } catch (Exception e) {
                connectionAlive = false;
                if (delayStrategy.exceptionLoggingMuted()) {
                    logger.debug("Exception during connection activity. Connection not successful.", e);
                } else {
                    logger.error("Exception during connection activity. Connection not successful.", e);
                }
                // This is true only on the attempt where muting begins, so the notice is logged
                // once per run of failures.
                if (delayStrategy.muteExceptionLoggingStart()) {
                    logger.info("Too many exceptions - connection will be muted.");
                }
                // Reached only on an exception; when connect returns false, disconnect is skipped.
                disconnect();
            }

            try {
                if (connectionAlive) {
                    synchronized (lock) {
                        logger.info("Connection thread going to sleep");
                        // Waits without a timeout, so only a notify from onConnectionInterrupted
                        // or an interrupt from stop ends it. Rechecked under the lock, so an
                        // interruption reported just before is not missed.
                        if (connectionAlive) {
                            lock.wait();
                        }
                        logger.info("Connection thread is now awake");
                    }
                } else {
                    long nextDelay = delayStrategy.getNextDelayInMillis();
                    synchronized (lock) {
                        if (!delayStrategy.exceptionLoggingMuted()) {
                            logger.info("Connection was not successful. Will wait for " + nextDelay+ " ms before next attempt");
                        }
                        lock.wait(nextDelay);
                    }
                }

            } catch (InterruptedException e) {
                logger.info(name + " interrupted.");
                // Restores the interrupt flag; after stop, canRun is false and the loop ends.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Initialize entity state
     */
    public abstract void initialize();

    /**
     * Try to establish connection
     * @return {@code true} if connection successful, {@code false otherwise}
     */
    public abstract boolean connect();

    /**
     * Disconnect
     */
    public abstract void disconnect();

    /**
     * Called after connection established
     * @throws Exception thrown while the connection activity leads to inner state corruption
     */
    public abstract void onConnectionReady() throws Exception;

    /**
     * Called if connection manager detected connection was interrupted somehow
     */
    public void onConnectionInterrupted() {
        disconnect();
        // Set before the notify so the woken thread retries instead of sleeping again.
        connectionAlive = false;
        synchronized (lock) {
            logger.info("Notifying connection thread to wake up");
            lock.notify();
        }
    }

    /**
     * Start looping
     */
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException("Connection looper already started");
        }

        // Reset so the looper can be started again after stop.
        canRun = true;
        worker = new Thread(this, name);
        worker.start();
        started = true;
    }

    /**
     * Stop looping
     */
    public synchronized void stop() {

        if (!started) {
            throw new IllegalStateException(name + " connection thread is not started yet");
        }

        logger.info("Stopping " + name);
        // Cleared before the interrupt so the worker leaves the loop once it wakes.
        canRun = false;
        disconnect();

        worker.interrupt();
        try {
            // Waits at most 2000 ms; started is cleared even if the worker is still running.
            worker.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        started = false;
    }

    /**
     * Get configured name of the thread.
     * @return thread name
     */
    public String getName() {
        return name;
    }

    private static void verifyNotNull(Object parameter, String name) {
        if (parameter == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }

    /**
     * Whether this looper is ready for connections.
     * @return {@code true} if {@link #onConnectionReady()} was called last time and this looper has not stopped since then.
     */
    public boolean isConnectionAlive() {
        return connectionAlive;
    }

    /**
     * Whether this looper is running
     * @return {@code true} if {@link #start()} was called last time and {@link #stop()} was not called since then.
     */
    public boolean isRunning() {
        return started;
    }

    public ServerLocationProvider<T> getLocationProvider() {
        return locationProvider;
    }

    public WaitDelayStrategy getDelayStrategy() {
        return delayStrategy;
    }
}
