package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer to purge result set row count entries from weak hash map bucket when
 * result set has been closed
 * 
 */
public class ResultSetFinalizeTracer extends SimplifiedSingleInstanceTracerFactoryHC {
	private final boolean isShutOff;
	
	public ResultSetFinalizeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		isShutOff = !configuration.shouldCountRows();
	}

	public boolean ITracerFactory_isShutoff() {
		return isShutOff; 
	}

	/**
	 * Dropping the entry keeps the bucket from holding row counts for result sets that are
	 * finalized. This runs only when row counting is enabled.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object tracedObject = data.getInvocationObject();
		//remove from bucket
		bucketHolder.removeFromResultSetBucket(tracedObject);
	}
	
}
