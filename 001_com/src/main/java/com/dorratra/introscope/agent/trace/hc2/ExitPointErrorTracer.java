package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.MethodThrewErrorReportingTracer;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Error reporting tracer that shuts itself off when no transaction has been started
 * or the current transaction already has a backend.
 */
public class ExitPointErrorTracer extends MethodThrewErrorReportingTracer {

    public ExitPointErrorTracer(IAgent argAgent, AttributeListing argDefinition, ProbeIdentification argProbe, Object argObject) {
        super(argAgent, argDefinition, argProbe, argObject);
    } //ExitPointErrorTracer

    @Override
    public boolean ITracerFactory_isShutoff() {
    	// Same rule as ExitPointTracer: off when no transaction has started or it already has a
    	// backend.
    	return ExitPointTracer.isShutOff();
    }
    
} //ExitPointErrorTracer
