package com.dorratra.introscope.agent.api;

/**
 * Thrown when a metric name is already used by a metric of another type.
 */
public class MetricNameAlreadyInUseException extends IllegalMetricNameException
{
    private static final long serialVersionUID = 2662391021187393466L;

    public MetricNameAlreadyInUseException(String message)
    {
        super(message);
    }
}
