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
 * Turns an HTTP status call into an error snapshot flag and counts it, once the call finishes.
 */
public class HTTPErrorCodeReporter extends ASingleMetricTracerFactory {

	public final static int FirstRealHttpError = 400;

	public HTTPErrorCodeReporter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Nothing to do; only interested in the finish.
	}

	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
		// We're going to be getting long interval counter data accumulators
		// directly in ITracer_finishTrace(), so no data accumulator is returned here.
		return null;
	}

	private String buildErrorMessage(InvocationData data) {
		// Parameter 0 must be an Integer status code; otherwise nothing is reported.
		if (data.hasInvocationParametersAvailable() && data.getInvocationParameterCount() != 0) {
			Object firstParam = data.getInvocationParameterAsObject(0);
			if (!(firstParam instanceof Integer)) return null;
			Integer httpErrorCode = (Integer) firstParam;	// [0] is the error code
			// Codes below 400, such as 302, are not errors. For example, 404 with "Not Found"
			// gives "HTTP Error Code: 404: Not Found".
			if (httpErrorCode.intValue() < FirstRealHttpError) return null;
			StringBuilder answer = new StringBuilder("HTTP Error Code: ");
			answer.append(httpErrorCode.toString());
			if (data.getInvocationParameterCount() >= 2) {
				answer.append(": ");
				// String.valueOf turns a null reason into the text "null" rather than failing.
				answer.append(String.valueOf(data.getInvocationParameterAsObject(1)));
			}
			return InvocationData.limitSize(answer.toString());
		}
		return null;
	}


	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String errorMessage = buildErrorMessage(data);
		if (errorMessage != null) {
			// The boundary error and the counter change only when the flag is accepted, so ignored
			// or repeated messages are not counted.
			if (ErrorReportingService.flagErrorInManagedApplication(errorMessage)) {
				try {
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
					// Increment the counter
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(getFormattedName()).ILongIntervalCounterDataAccumulator_addSingleIncident();
				} catch (ESEException e) {
					//We should not get this exception since the fact that we already have an error metric trace configured for the same metric confirms that a data accumulator of correct type has already been created
					Assertion.wilyFail("Metric type conflict");
				}
			}			
		}	
	}
}
