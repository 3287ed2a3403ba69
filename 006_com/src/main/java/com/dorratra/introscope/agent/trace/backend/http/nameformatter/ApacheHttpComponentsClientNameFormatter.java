/*
 * Formats HTTP backend metric names for calls made through the Apache HTTP Components client,
 * using a fixed type label and that client's singleton data resolver.
 */
package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.ApacheHttpComponentsClientDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.util.feedback.Module;

public class ApacheHttpComponentsClientNameFormatter extends BaseURINameFormatter
{
    private static Module module = new Module("ApacheHttpComponentsClientNameFormatter");
    private static final String DEFAULT = "Apache HTTP Components Client";


    public ApacheHttpComponentsClientNameFormatter(IAgent agent)
    {
        super(agent);
    }

    @Override
    public String getType(InvocationData data)
    {
        return DEFAULT;
    }

    @Override
    public HttpDataResolver getURIResolver()
    {
        // Returns a shared singleton rather than instance state, so it can be called before this
        // object is fully built.
        return ApacheHttpComponentsClientDataResolver.getInstance();
    }

}
