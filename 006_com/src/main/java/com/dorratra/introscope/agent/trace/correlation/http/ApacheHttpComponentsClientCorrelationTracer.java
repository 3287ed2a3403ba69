/*
 * Adds the outgoing correlation id as a CorID header on an outgoing request before the traced call
 * proceeds. startTrace picks the request from the first or second argument, builds the id with
 * CorrelationId and calls setHeader(String, String) on the request through reflection. finishTrace
 * decrements the correlation count. The superclass reports the tracer as shut off while the HTTP
 * header insertion hot property is false.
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
 * ApacheHttpComponentsClientCorrelationTracer 
 * This class is used to tag the outgoing correlationId to HttpClient.
 *
 * "metricPrefix": "FE|ap|",
 * "paramHints" : [
 * {
 * "argumentIndex" : -1,
 * "type": "org.apache.http.HttpRequest",
 * "incrementParallelCount": false
 * }
 *          ],
 * "paramHintGroups":[{
 * "group":"default",
 * "args":["org.apache.http.HttpRequest"]
 * }],
 * "tracers": [
 * {
 * "type": "CorrelationTracer",
 * "className": "com.dorratra.introscope.agent.trace.correlation.http.ApacheHttpComponentsClientCorrelationTracer",
 * "metricPrefix": "",
 * "reentrance": "kNone"
 *    }
 * ]
 */
public class ApacheHttpComponentsClientCorrelationTracer extends HttpInsertionCorrelationEnabledChecker
{
    private static Module sModule = new Module("ApacheHttpComponentClientCorrelationTracer");
    /**
     * Computed after the superclass constructor has registered the insertion hot property, because
     * field initializers run after super returns.
     */
    private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public ApacheHttpComponentsClientCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        try
        {
            //handling HttpHost 
            Object reqObj = data.getInvocationParameterAsObject(0);
            // The first argument is skipped when it is null or a host object. Example: for
            // execute(HttpHost, HttpRequest) the request is argument 1, while for a call whose
            // first argument is the request itself it stays argument 0.
            if (reqObj == null || reqObj.getClass().getName().endsWith(BackendProtocolsConstants.APACHE_HTTP_HOST_CLASS_ENDS))
            {
                reqObj = data.getInvocationParameterAsObject(1);
            }
            String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
            // setHeader overwrites a header of the same name instead of adding a second one, so a
            // request seen twice still carries a single CorID.
            ReflectionUtils.invokeMethodOnObject(reqObj, "setHeader", new Class[]{String.class, String.class},
                    new Object[]{BackendProtocolsConstants.CORRELATION_ATTR_NAME, correlationString});
        }
        catch (Exception ex)
        {
            // Any failure, including a chosen argument without setHeader, is logged and not
            // rethrown, so the request goes ahead without the header.
            getAgent().IAgent_getModuleFeedback().error(sModule, "ITracer_startTrace unable to execute addHeader : " + ex);
        }
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        // Runs on every finish, whether or not startTrace set the header.
        new CorrelationId().decrementCorrelationCount();
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return fReEntryLeveL;
    }

}
