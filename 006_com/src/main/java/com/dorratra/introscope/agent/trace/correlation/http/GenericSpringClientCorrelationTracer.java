/*
 * Adds the outgoing correlation id as a CorID header on the object the traced method runs on.
 * startTrace builds the id with CorrelationId, fetches that object's headers through a reflective
 * getHeaders() call, and calls add(String, String) on the result. finishTrace decrements the
 * correlation count. The superclass reports the tracer as shut off while the HTTP header insertion
 * hot property is false.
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

import java.lang.reflect.Method;

/*"metricPrefix": "FE|rxt|",
 * "paramHints" : [
 * {
 * "argumentIndex" : -1,
 * "type": "org.springframework.http.client.ClientHttpRequest",
 * "incrementParallelCount": false
 * }
 *          ],
 * "paramHintGroups":[{
 * "group":"default",
 * "args":["org.springframework.http.client.ClientHttpRequest"]
 * }],
 * "tracers": [
 * {
 * "type": "CorrelationTracer",
 * "className": "com.dorratra.introscope.agent.trace.correlation.http.GenericSpringClientCorrelationTracer",
 * "metricPrefix": "",
 * "reentrance": "kNone"
 *   }
 *
 */
public class GenericSpringClientCorrelationTracer extends HttpInsertionCorrelationEnabledChecker
{
    private static Module sModule = new Module("GenericSpringClientCorrelationTracer");
    /**
     * Computed after the superclass constructor has registered the insertion hot property, because
     * field initializers run after super returns.
     */
    private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public GenericSpringClientCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        try
        {
            String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
            // Uses the traced object itself rather than an argument. If it is null, the next line
            // throws NullPointerException, which is caught and logged below.
            Object clientHttpRequestObject = data.getInvocationObject();
            Class clientHttpRequestClass = clientHttpRequestObject.getClass();
            // Look up the request's getHeaders() reflectively
            Class params[] = new Class[0];
            // getMethod finds only public methods, including inherited ones, and throws
            // NoSuchMethodException when none matches.
            Method getHeadersMethod = clientHttpRequestClass.getMethod("getHeaders", params);
            // Needed when the concrete class is not public: calling even a public method through
            // such a class from another package fails with IllegalAccessException unless access is
            // granted.
            getHeadersMethod.setAccessible(true);
            // A null argument array is accepted for a method with no parameters.
            Object httpHeadersObject = getHeadersMethod.invoke(clientHttpRequestObject, null);
            // On Spring HttpHeaders, add appends a value instead of replacing, so a CorID already
            // present gains a second value.
            ReflectionUtils.invokeMethodOnObject(httpHeadersObject, "add", new Class[]{String.class, String.class},
                    new Object[]{BackendProtocolsConstants.CORRELATION_ATTR_NAME, correlationString});
        }
        catch (Throwable e)
        {
            // Throwable also covers linkage errors such as NoClassDefFoundError, so none of them
            // reach the application's call.
            getAgent().IAgent_getModuleFeedback().error(sModule, "ITracer_startTrace unable to execute add : " + e);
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
