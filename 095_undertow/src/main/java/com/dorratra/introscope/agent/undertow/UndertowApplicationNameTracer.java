/*
 * Plugs Undertow into the application-name tracer without supplying a name of its own.
 */
package com.dorratra.introscope.agent.undertow;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ApplicationNameTracer;
import com.dorratra.util.properties.AttributeListing;

public class UndertowApplicationNameTracer extends ApplicationNameTracer {
    public UndertowApplicationNameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    
    /**
     * Always returns null, so this tracer names no application.
     */
    public String setApplicationName() {
        return null;
    }
}
