package com.dorratra.introscope.epagent.api;

/**
 * A recorder made for a metric that the EPAgent's clients name with its type (over HTTP or the
 * network port).
 */
public interface HttpDataRecorder extends DataRecorder
{
    /**
     * @return false if the agent has no metric behind the recorder (its metric clamp dropped it)
     */
    boolean hasBackingMetric();
}
