/*
 * Prints the current thread's stack trace to standard error each time a traced invocation starts,
 * and does nothing when it finishes.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public class DumpStackTraceTracer extends ASingleInstanceTracerFactory {

    public DumpStackTraceTracer(IAgent agent,
                               AttributeListing parameters,
                               ProbeIdentification probe,
                               Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Declared final, so subclasses cannot change this level.
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // Never reports being shut off, whatever the parameters hold.
        return false;
    }

    @Override
    public void ITracer_startTrace(int i_iTracer, InvocationData i_invocationData) {
        // Thread.dumpStack writes the calling thread's stack to System.err.
        Thread.dumpStack();
    }


    @Override
    public void ITracer_finishTrace(int i_iTracer, InvocationData i_invocationData) {
    }
}
