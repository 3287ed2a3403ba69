/*
 * When a traced call on a prepared statement finishes, empties that statement's stored parameter
 * values in the bucket holder. The entry itself is kept, so the same map object stays registered
 * for the statement. The tracer is shut off when SQL parameters are not shown.
 */
package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class PrepStmtClearTracer extends SimplifiedSingleInstanceTracerFactoryHC {

    private final boolean isShutOff;

    public PrepStmtClearTracer(IAgent agent,
                                   AttributeListing parameters,
                                   ProbeIdentification probe,
                                   Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Fixed at construction from the configuration held by the parent class.
        isShutOff = !(configuration.shouldShowSQLParams());
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return isShutOff;
    }

	@Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object prepStmtObj = data.getInvocationObject(); 
		Map<String, String> paramList = bucketHolder.getParamListFromBucket(prepStmtObj);
		// A statement with no stored map is skipped. clear() empties the map in place, so anything
		// holding the same map sees it empty.
		if(paramList != null){
			paramList.clear();
		}
    }
    
}
