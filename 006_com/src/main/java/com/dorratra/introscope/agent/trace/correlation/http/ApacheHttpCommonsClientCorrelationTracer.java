/*
 * Adds the outgoing correlation id as a CorID header on the request passed as the traced method's
 * second argument. startTrace builds the id with CorrelationId and calls addRequestHeader(String,
 * String) on that argument through reflection. finishTrace decrements the correlation count. The
 * superclass reports the tracer as shut off while the HTTP header insertion hot property is false.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/*
 * ApacheHttpCommonsClientCorrelationTracer 
 * This class is used to tag the outgoing correlationId to HttpClient
 * following is the example configuration:
 *
 * "metricPrefix": "FE|ap|",
 * "paramHints" : [
 * {
 * "argumentIndex": 1,
 * "type": "org.apache.http.client.methods.HttpRequestBase",
 * "incrementParallelCount": false
 * }
 *          ],
 * "paramHintGroups":[{
 * "group":"default",
 * "args":["org.apache.http.client.methods.HttpRequestBase"]
 * }],
 * "tracers": [
 * {
 * "type": "CorrelationTracer",
 * "className": "com.dorratra.introscope.agent.trace.correlation.http.ApacheHttpCommonsClientCorrelationTracer(generic)",
 * "metricPrefix": "",
 * "reentrance": "kNone"
 *    }
 * ]
 */
public class ApacheHttpCommonsClientCorrelationTracer extends HttpInsertionCorrelationEnabledChecker
{
    private static Module sModule = new Module("ApacheHttpCommonClientCorrelationTracer");
    /**
     * Field initializers run after the superclass constructor returns, so the insertion hot
     * property is already registered when this level is computed.
     */
    private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public ApacheHttpCommonsClientCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        try
        {
            String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
            // Index 1 is the second argument. If that object has no addRequestHeader(String,
            // String), the reflective call throws, and the exception is logged below.
            ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(1), "addRequestHeader",
                    new Class[]{String.class, String.class}, new Object[]{BackendProtocolsConstants.CORRELATION_ATTR_NAME, correlationString});

        }
        catch (Exception ex)
        {
            // Errors are logged and not rethrown, so a failed header insertion does not fail the
            // application's request.
            getAgent().IAgent_getModuleFeedback().error(sModule, "ITracer_startTrace unable to execute addRequestHeader : " + ex);
        }
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        // Runs on every finish, whether or not startTrace added the header.
        new CorrelationId().decrementCorrelationCount();
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return fReEntryLeveL;
    }

}
