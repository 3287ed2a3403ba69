package com.dorratra.introscope.agent.api;

/**
 * Records the values of one metric of the agent. Made by the {@link DataRecorderFactory}; each
 * kind of metric has its own sub-interface with its record calls.
 */
public interface DataRecorder
{
    /**
     * @return the name of the metric being recorded
     */
    String getMetricName();

    /**
     * Starts the metric's values over.
     */
    void reinitialize();

    /**
     * @return true if the metric has been shut off; recording it then does nothing
     */
    boolean isShutoff();

    /**
     * @param isShutOff the new shut-off state of the metric
     */
    void setShutoffState(boolean isShutOff);

    /**
     * @return true if the metric is known to be removed from the agent
     */
    boolean isRemoved();
}
