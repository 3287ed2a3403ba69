package com.ca.apm.connection;

/**
 * ConnectionLooper calls getNextDelayInMillis after each failed attempt and resetDelay after each
 * success, and uses the two mute flags to lower its log levels.
 */
public interface WaitDelayStrategy {

    /**
     * Get next delay time in milliseconds
     * @return next delay time in milliseconds
     */
    public long getNextDelayInMillis();

    /**
     * Reset delay algorithm
     */
    public void resetDelay();

    /**
     * Whether higher-level logging should now be muted because of too many connection attempts.
     * @see #exceptionLoggingMuted()
     * @return {@code true} if {@link #getNextDelayInMillis()} has been called exactly once while the delay was already at maximum
     */
    public boolean muteExceptionLoggingStart();

    /**
     * Whether higher-level logging should now be muted because of too many connection attempts
     * @return {@code true} once further attempts have been made after the one reported by {@link #muteExceptionLoggingStart()}
     */
    public boolean exceptionLoggingMuted();
}
