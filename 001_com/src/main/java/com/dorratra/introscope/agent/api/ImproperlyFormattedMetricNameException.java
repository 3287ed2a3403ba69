package com.dorratra.introscope.agent.api;

/**
 * Thrown when a metric name is not well formed.
 */
public class ImproperlyFormattedMetricNameException extends IllegalMetricNameException
{
    private static final long serialVersionUID = -7350640286019315118L;

    public ImproperlyFormattedMetricNameException(String message)
    {
        super(message);
    }
}
