/*
 * Gives the HTTP end tracer a servlet form that reports no status code.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class AsyncHttpServletFrontendEndTracer extends AsyncHttpFrontendEndTracer
{

    public AsyncHttpServletFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public boolean isNullDataResolver()
    {
        // Returning true makes handleStatusCodeAndError exit before getHttpStatusCode is called,
        // so the 0 and null below are never reported.
        return true;
    }

    @Override
    public int getHttpStatusCode(InvocationData data)
    {
        return 0;
    }

    @Override
    public String getHttpStatusMessage(InvocationData data)
    {
        return null;
    }

}
