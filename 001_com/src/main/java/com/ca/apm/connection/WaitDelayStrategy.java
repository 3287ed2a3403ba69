package com.ca.apm.connection;

/**
 * Interface for classes that provide strategy for how long to wait between attempts to do something,
 * such as connecting to a server.
 */
public interface WaitDelayStrategy {
    /**
     * @return The amount of time to wait after a failed attempt in milliseconds.
     */
    public long getNextDelayInMillis();

    /**
     * Resets the delay to the minimum. For example, this might be called after a successful connection.
     */
    public void resetDelay();
}
