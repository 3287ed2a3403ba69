/*
 * Exponential backoff that doubles a millisecond delay on each request up to a cap, and counts
 * requests made while already at the cap so callers can mute logging. For example, with 1 s
 * initial and 8 s max, calls return 2000, 4000, 8000, then 8000; that fourth call makes
 * muteExceptionLoggingStart true, and the fifth makes exceptionLoggingMuted true. resetDelay
 * returns to the start and unmutes.
 */
package com.ca.apm.connection;

public class ExponentialMaxDelayStrategy implements WaitDelayStrategy {

    private final int initialReconnectDelayInSeconds;
    private final int maxReconnectDelayInSeconds;

    private long delayInMillis;
    private final long maxDelayInMillis;
    private long muteLoggingCount;

    /**
     * Constructor
     * @param initialReconnectDelayInSeconds initial delay
     * @param maxReconnectDelayInSeconds max delay time
     */
    public ExponentialMaxDelayStrategy(int initialReconnectDelayInSeconds, int maxReconnectDelayInSeconds) {
        this.initialReconnectDelayInSeconds = initialReconnectDelayInSeconds;
        this.maxReconnectDelayInSeconds = maxReconnectDelayInSeconds;

        // The product is computed in int arithmetic and then widened to long.
        delayInMillis = this.initialReconnectDelayInSeconds * 1000;
        maxDelayInMillis = this.maxReconnectDelayInSeconds * 1000;

        muteLoggingCount = 0;
    }

    @Override
    public long getNextDelayInMillis() {
        // The count rises only when the delay was already at the cap before this call, so reaching
        // the cap for the first time does not count.
        if (delayInMillis >= maxDelayInMillis) {
            ++muteLoggingCount;
        }
        delayInMillis *= 2;
        delayInMillis = (delayInMillis > maxDelayInMillis ? maxDelayInMillis : delayInMillis);
        return delayInMillis;
    }

    @Override
    public void resetDelay() {
        delayInMillis = initialReconnectDelayInSeconds * 1000;
        muteLoggingCount = 0;
    }

    @Override
    public boolean muteExceptionLoggingStart() {
        // True for exactly one count value, so the caller logs the muting notice once per run of
        // failures.
        if (muteLoggingCount == 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean exceptionLoggingMuted() {
        if (muteLoggingCount > 1) {
            return true;
        }
        return false;
    }
}
