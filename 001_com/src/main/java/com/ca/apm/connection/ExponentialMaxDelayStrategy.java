package com.ca.apm.connection;

/**
 * A wait delay strategy in which the delay is doubled on each failure, capped at the max delay.
 * On success, the delay is reset to initial
 */
public class ExponentialMaxDelayStrategy implements WaitDelayStrategy {
    private final int initialReconnectDelayInSeconds;
    private final int maxReconnectDelayInSeconds;

    private long delayInMillis;
    private final long maxDelayInMillis;

    public ExponentialMaxDelayStrategy(int initialReconnectDelayInSeconds, int maxReconnectDelayInSeconds) {
        this.initialReconnectDelayInSeconds = initialReconnectDelayInSeconds;
        this.maxReconnectDelayInSeconds = maxReconnectDelayInSeconds;

        delayInMillis = this.initialReconnectDelayInSeconds * 1000;
        maxDelayInMillis = this.maxReconnectDelayInSeconds * 1000;
    }

    @Override
    public long getNextDelayInMillis() {
        // Doubling comes before the return, so the first delay is already twice the initial one.
        // With initial 5 s and max 60 s: 10000, 20000, 40000, 60000, 60000 ms. An initial value of
        // 0 always yields 0.
        delayInMillis *= 2;
        delayInMillis = (delayInMillis > maxDelayInMillis) ? maxDelayInMillis : delayInMillis;
        return delayInMillis;
    }

    @Override
    public void resetDelay() {
        delayInMillis = initialReconnectDelayInSeconds * 1000;
    }
}
