/*
 * Exception for a requested metric that is not known, built from a fixed message key, a plain
 * message, or a cause.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown where a metric that is asked for is not known.
 */
public class MetricNotFoundException extends ESEException
{
    private static final long serialVersionUID = 1L;

    public MetricNotFoundException()
    {
        super(new SimpleLocalizableMessage("Metric_Not_Found_Error")); //$NON-NLS-1$
    }

    public MetricNotFoundException(String message)
    {
        super(message, new LocalizedMessage(message));
    }

    /**
     * Gives no internal text of its own; ESEException takes the user message from the cause.
     */
    public MetricNotFoundException(Throwable cause)
    {
        super(cause);
    }
}
