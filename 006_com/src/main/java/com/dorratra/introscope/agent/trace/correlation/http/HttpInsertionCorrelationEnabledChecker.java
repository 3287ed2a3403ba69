/*
 * Base class for tracer factories that insert correlation headers. The constructor makes sure the
 * insertion hot property is registered. ITracerFactory_isShutoff returns true whenever that
 * property is false, so turning the property off marks every subclass as shut off at once.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public abstract class HttpInsertionCorrelationEnabledChecker extends ASingleInstanceTracerFactory
{
    
    public HttpInsertionCorrelationEnabledChecker(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
    { 
        super(agent, attributeListing, probeIdentification, sample);
        if (!HttpHeaderInsertionPropertyConfiguration.isInitialized)
        {
            HttpHeaderInsertionPropertyConfiguration.init(agent);
        }
    }
    
    public final boolean ITracerFactory_isShutoff()
    { 
        // The flag is read on each call, so a change to the hot property applies to existing
        // tracers without creating new ones.
        return !HttpHeaderInsertionPropertyConfiguration.isCorrelationHttpInsertionEnabledHot();
    }
}
