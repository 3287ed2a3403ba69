package com.dorratra.introscope.epagent.api;

/**
 * Thrown when a metric can't be recorded because the agent holds as many metrics as its clamp
 * allows and dropped this one.
 */
public class MetricClampExceededException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MetricClampExceededException()
    {
        super("The agent's metric clamp is reached: the metric is not recorded");
    }
}
