package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown by the create methods of the DataAccumulatorFactory where the metric already has an
 * accumulator.
 */
public class AccumulatorAlreadyExistsException extends ESEException
{
    private static final long serialVersionUID = 1L;

    public AccumulatorAlreadyExistsException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
}
