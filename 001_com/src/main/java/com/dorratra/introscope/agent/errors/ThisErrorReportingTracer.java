/*
 * Counts errors from a probed method. Nothing happens when the trace starts. When the method
 * finishes, an identifier made of the resource and the calling object goes to
 * ErrorReportingService. Only if that service accepts the flag is the interval counter incremented
 * and a boundary error noted on the agent's component tracer.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

// Tracer to count errors

public class ThisErrorReportingTracer extends ASingleMetricTracerFactory
{
	public ThisErrorReportingTracer (IAgent		agent,
								 AttributeListing	params,
								 ProbeIdentification probe,
								 Object 			tracerObject)
	{
		super (agent, params, probe, tracerObject);
	}

	protected final IDataAccumulator createDataAccumulator (String qualifiedMetricName)
	{
		// The metric is a long interval counter, which matches the cast made in
		// ITracer_finishTrace.
		return getDataAccumulatorFactory ().safeGetLongIntervalCounterDataAccumulator (qualifiedMetricName);
	}

	public final void ITracer_startTrace (int		 currentStackCount,
										  InvocationData dataForTrace)
	{

	}

	public final void ITracer_finishTrace (int currentStackCount, InvocationData dataForTrace)
	{
		Object	callingObject = dataForTrace.getInvocationObject ();
		// A static call has no invocation object, so the identifier becomes the resource followed
		// by ": static method call".
		String	errorFlaggingID =
							getFormattedResource ()
							+ ": "
							+ (callingObject == null ? "static method call" : callingObject.toString ());

		// When the service declines the flag, neither the counter nor the boundary error is
		// touched.
		if (
			ErrorReportingService.flagErrorInManagedApplication (
				errorFlaggingID))
		{
			((ILongIntervalCounterDataAccumulator) getDataAccumulator (dataForTrace))
				.ILongIntervalCounterDataAccumulator_addSingleIncident ();
			getAgent ().IAgent_getComponentTracer ().noteBoundaryError ();
		}
	}
}
