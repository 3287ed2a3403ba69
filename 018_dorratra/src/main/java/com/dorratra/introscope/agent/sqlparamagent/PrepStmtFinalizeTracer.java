/*
 * When a traced call on a prepared statement finishes, removes that statement's whole entry from
 * the parameter bucket. This differs from the clear tracer, which empties the map but keeps the
 * entry. The tracer is shut off when SQL parameters are not shown.
 */
package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class PrepStmtFinalizeTracer extends SimplifiedSingleInstanceTracerFactoryHC {

    private final boolean isShutOff;

    public PrepStmtFinalizeTracer(IAgent agent,
                                   AttributeListing parameters,
                                   ProbeIdentification probe,
                                   Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Decided once at construction, so a later change of the setting does not affect existing
        // instances.
        isShutOff = !(configuration.shouldShowSQLParams());
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return isShutOff;
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object tracedObject = data.getInvocationObject(); 
		bucketHolder.removeParamListFromBucket(tracedObject);
    }
    
}
