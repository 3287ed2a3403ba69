package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.util.Log;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Reports exceptions thrown by the probed method, using the exception class and message as the
 * error text.
 */
public class MethodThrewErrorReportingTracer extends ASingleMetricTracerFactory {

	public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
	// Not needed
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
		if (data.hasInvocationThrownException()) {
			// The probe lookup and message building run only when debug logging is on.
			if (Log.out.isDebugEnabled()) {
				ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
				Log.out.debug("ExceptionErrorReporter: " + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() + " threw an exception");
			}
			Throwable error = data.getInvocationThrownException();
			String component = formatParameterizedResource(data);
			// getMessage may be null, which appears here as the text "null".
			String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();

			//Need to check if we care about the errors being reported
			if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
			{
				//Important: Exception in metric naming is handled here
				try {
				
				// Need to get the metric name for to send to the tracer.
				String name = formatParameterizedName(data);
			
				// When no metric name can be formatted, the snapshot flag is already set but no
				// boundary error or incident is recorded.
				if (name != null) {
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
				
					//Increment the counter
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
			
				} else {
					ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
					Log.out.debug("ExceptionErrorReporter: " + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() + " failed to format metric name.");
				}
			} catch (ESEException e) {
					
				//We should not get this exception since the fact that we already have an error metric trace configured for the same metric confirms that a data accumulator of correct type has already been created
				Assertion.wilyFail("Metric type conflict");
			
				}	
			}
		}
	}
}
