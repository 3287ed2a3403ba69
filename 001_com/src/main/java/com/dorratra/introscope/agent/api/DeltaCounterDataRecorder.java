package com.dorratra.introscope.agent.api;

/**
 * A counter changed only by relative amounts; no method sets an absolute value.
 */
public interface DeltaCounterDataRecorder extends DataRecorder
{
    /**
     * Adds the passed value to the counter.
     * @param delta The value to add to the current counter value.
     */
    void recordDelta(long delta);
}
