/*
 * When a traced call starts, this tracer looks up the EJB cross-process data helper and fetches
 * the current cross-process data through it. It also advances the propagated sequence id when
 * invocation data is present. Finishing a trace does nothing, the tracer never reports itself shut
 * off, and reentrancy is tracked per instance.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.util.properties.AttributeListing;

public class EjbTracer extends ASingleInstanceTracerFactory {

	public EjbTracer(IAgent agent, AttributeListing tracerParameters,
			ProbeIdentification tracerIdentification, Object sampleTracedObject) {
		super(agent, tracerParameters, tracerIdentification, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerId, InvocationData invocationData) {}
	public void ITracer_startTrace(int tracerId, InvocationData invocationData) {
		IPlatformCrossProcessDataHelper ejbCrossProcessHelper = null;
		try {
			ejbCrossProcessHelper = CrossProcessDataHelper.getInstance().getValidEjbCrossProcessHelper();
		} catch (javax.naming.NameNotFoundException e) {
			// no EJB context here: as with no valid helper
		}
		// With no helper, starting the trace has no effect.
		if (ejbCrossProcessHelper != null) {
			ejbCrossProcessHelper.getCurrentCrossProcessData(true, getAgent().IAgent_getModuleFeedback());
			// Current data is fetched for every start, but the sequence id is advanced only when
			// the call carries invocation data.
			if (invocationData != null) {
				ejbCrossProcessHelper.incrementAndPropagateSequenceId(getAgent().IAgent_getModuleFeedback());
			}
		}
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}

}
