package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Treats every completed call of the probed method as an error.
 */
public class MethodCompletedErrorReportingTracer extends ASingleMetricTracerFactory {

	public MethodCompletedErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#createDataAccumulator(java.lang.String)
	 */
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
		
		// Built from the resource, class and method, so every call of one method has the same
		// text. After the first flag, repeats are refused until the feature is reset.
		String errorMessage = getFormattedResource() + ": " + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() + " was called";
		
		if(ErrorReportingService.flagErrorInManagedApplication(errorMessage))
		{
			try {
				// Counted only when the flag is accepted, so duplicates and ignored messages add
				// no incident.
				getAgent().IAgent_getComponentTracer().noteBoundaryError();
			
				//Increment the counter
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(getFormattedName()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			
			} catch (ESEException e) {
				
				//We should not get this exception since the fact that we already have an error metric trace configured for the same metric confirms that a data accumulator of correct type has already been created
				Assertion.wilyFail("Metric type conflict");
				
			}	
		}
	}
	
	

}
