/*
 * Adds a correlation id, taken from the traced method, to the parameters of its blame point. The
 * constructor reads two settings. argumentPosition picks a method argument by index, or the return
 * value when it is negative. correlationKey names the map entry and always starts with Cor.
 * startTrace registers the tracer as the invocation's parameter callback.
 * IInvocationDataParameterCallback_addParameters reads the chosen value, converts it with toString
 * and puts it into the supplied map; when the value cannot be read, it logs the failure instead of
 * throwing.
 */
package com.dorratra.introscope.agent.trace.correlation.custom;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
  * BlamePointTracer addition to set the correlation id as a child relevant data attribute.
  * 
  *
  *   <p/><b>demo.json</b>
  * <pre>
  *      "tracers": [
  *              {
  *                    "type": "CustomTracer",
  *                    "className": "com.dorratra.introscope.agent.trace.correlation.custom.ApplicationCorrelationIDTracer",
  *                    "metricPrefix": "Frontend|Correlation|",
  *                    "reentrance": "kNone",
  *                    "parameters": {
  *                        "correlationKey": correlationIdName (Default: CorApplicationCorrelationId)
  *                        "argumentPosition" : argument position in the parameter list for a method(-1 means that it is a return type). 
  *                    }
  *                }
  *             ]
  * </pre>
 */
public class ApplicationCorrelationIDTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{

    private static final String DEFAULT_CORRELATION_KEY = "CorApplicationCorrelationId";

    private static final int DEFAULT_ARGUMENT_POSITION = -1;

    private final IModuleFeedbackChannel feedback;

    /**
     * Any negative value, including the default -1, selects the return value. Zero and above index
     * the method arguments.
     */
    private final int argumentPosition;

    /**
     * Always starts with Cor: the default already does, and a configured name has the prefix
     * added.
     */
    private final String correlationKey;

    public ApplicationCorrelationIDTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        // Must be assigned before fetchIntegerParameterSafe runs, because that method reports a
        // bad argumentPosition through this channel.
        feedback = agent.IAgent_getModuleFeedback();
        
        argumentPosition = fetchIntegerParameterSafe(parameters, "argumentPosition", DEFAULT_ARGUMENT_POSITION);
        correlationKey = fetchStringParameterSafe(parameters, "correlationKey", DEFAULT_CORRELATION_KEY);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        super.ITracer_startTrace(tracerIndex, data);
        // Registers this tracer as the parameter callback of this invocation, after the superclass
        // has started its own trace.
        data.setParameterCallback(this);
    }

    /**
     * @param data the InvocationData of the class being traced
     * @param parameters a Map containing all parameters that are to be associated with the BlamePoint
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
        try
        {
            Object correlationObject;

            // Example: with the default -1 the traced method's return value is used, and with 2
            // the third argument is used.
            if (argumentPosition < 0)
            {
                correlationObject = data.getInvocationReturnValueAsObject();
            }
            else
            {
                correlationObject = data.getInvocationParameterAsObject(argumentPosition);
            }

            // A null value adds no entry, so the map is left unchanged.
            if (correlationObject != null)
            {
                String customId = correlationObject.toString();
                if (customId != null)
                {
                    // As Map.put does, this replaces any existing entry under the same key.
                    parameters.put(correlationKey, customId);
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // Reports an index past the argument list, for example position 3 on a method with two
            // arguments, and names the probe in the message.
            feedback.error(data.getProbeInformation().getProbeIdentification() + " did not contain argument at position " + argumentPosition, e);
        }
        catch (Exception e)
        {
            // Any other failure is also logged rather than rethrown, so no exception leaves the
            // callback.
            feedback.error(" Unexpected Error in tracer " + ApplicationCorrelationIDTracer.class.getSimpleName(), e);
        }
    }

    /**
     * Return the reentrancy level that this tracer
     * @return The level of reentrancy that is permitted for this tracer, never null
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        // Always kNone, whatever the parameters hold.
        return ReentrancyLevel.kNone;
    }

    private String fetchStringParameterSafe(AttributeListing parameters, String keyName, String defaultValue)
    {
        String paramValue = defaultValue;
        String customIdNameParam = parameters.get(keyName);
        
        // A missing or empty value keeps the default, which already carries the prefix, so the
        // prefix is not added twice.
        if (customIdNameParam != null && !customIdNameParam.isEmpty())
        {
            // Example: OrderId becomes CorOrderId. A value that already starts with Cor, such as
            // CorX, still gains the prefix and becomes CorCorX.
            paramValue = "Cor" + customIdNameParam;
        }

        return paramValue;
    }
    
    private int fetchIntegerParameterSafe(AttributeListing parameters, String keyName, int defaultValue)
    {
        int value = defaultValue;
        
        String argumentPositionParam = parameters.get(keyName);
        // Missing or empty text keeps the default without any message. Only non-numeric text
        // produces a warning.
        if (argumentPositionParam != null && !argumentPositionParam.isEmpty())
        {
            try
            {
                // Integer.valueOf does not trim its input, so "2" gives 2, but " 2" or "2.0"
                // throws and the default stays.
                value = Integer.valueOf(argumentPositionParam);
            }
            catch (NumberFormatException e)
            {
                feedback.warn("Illegal value " + argumentPositionParam + " for " + keyName + " parameter. "
                    + "Expecting an integer. Using default value " + defaultValue);
            }
        }
        
        return value;
    }
}
