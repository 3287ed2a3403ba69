package com.dorratra.introscope.agent.api;

/**
 * Thrown when no data recorder can be made for a metric name.
 */
public class IllegalMetricNameException extends Exception
{
    private static final long serialVersionUID = 4416035096377925307L;

    public IllegalMetricNameException(String message)
    {
        super(message);
    }
}
