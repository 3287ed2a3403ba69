package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This tracer adds up the number of calls to ResultSet.next or NextResult, for
 * each ResultSet created, and stores the result in a weak hash map. The only
 * external access point is the ResultSetRowTracer which is attached to all
 * ResultSet methods in its probe group, and reads the row count from the weak
 * hash map and records it to one or more supplied metrics
 * 
 */
public final class ResultSetRowCounter extends SimplifiedSingleInstanceTracerFactoryHC {
	private final boolean isShutOff;

	public ResultSetRowCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		isShutOff = !configuration.shouldCountRows();
    }

	public boolean ITracerFactory_isShutoff() {
		return isShutOff; 
	}

	/**
	 * Each traced call adds one to the count for its result set, so the count equals the number of
	 * traced calls.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// put the ResultSet and the row count increment into the bucket
		Object invocationObject = data.getInvocationObject();
		
		//get the value from the bucket
		AtomicInteger rowCountObj = bucketHolder.getFromResultSetBucket(invocationObject);
		
		//if the bucket did not contain the entry yet, create and put a new one
		if (rowCountObj != null) {
			rowCountObj.getAndIncrement();
		} else {
			// The first traced call starts the count at 1, since this call is itself counted.
			rowCountObj = new AtomicInteger(1);
			bucketHolder.putInResultSetBucket(invocationObject, rowCountObj);
		}
	}
}
