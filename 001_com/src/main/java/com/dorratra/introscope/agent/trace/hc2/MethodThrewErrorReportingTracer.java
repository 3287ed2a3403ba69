package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 *	Tracer that records an error when the traced method throws: the error metric and error snapshot of the
 *	transaction, and the tracer's own error metric. The snapshot, metric and blame point handling are those
 *	of MethodCompletedErrorReportingTracer.
 */
public class MethodThrewErrorReportingTracer extends MethodCompletedErrorReportingTracer
{

	public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pi, Object sampleCalleeObj)
	{
		super(agent, parameters, pi, sampleCalleeObj);
	}

	protected void doFinishTrace(int key, InvocationData id)
	{
		// A call that returned normally reports nothing.
		if (!id.hasInvocationThrownException())
		{
			return;
		}
		Throwable error = id.getInvocationThrownException();
		String errMsg = constructErrorMessage(id);

		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), error, errMsg))
		{
			// The metric and the snapshot go to the top of the stack when another element is there.
			IStackElement topOfStackElement = id.getVirtualCursor().getTopOfStack();
			if (topOfStackElement != id)
			{
				incrementErrorMetric(topOfStackElement);
				constructAndSendErrorSnapshot(topOfStackElement, error, errMsg);
			}
			else
			{
				incrementErrorMetric(id);
				constructAndSendErrorSnapshot(id, errMsg);
			}
			id.incrementErrorMetric();
		}

		// The "ownmetric" parameter (default true) adds the tracer's own error metric.
		if (calculateBooleanParameter("ownmetric", true))
		{
			createOwnErrorMetric(id);
		}
	}

	/**
	 * Adds one incident to the tracer's own errors per interval metric.
	 */
	protected void createOwnErrorMetric(InvocationData id)
	{
		String name = formatParameterizedName(id);
		if (name == null)
		{
			return;
		}
		try {
			getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
		} catch (ESEException e) {
			Assertion.wilyFail("Metric type conflict");
		}
	}

	/**
	 * "component: exception class: message", the component being that of the last blame point, else the
	 * tracer's resource.
	 */
	protected String constructErrorMessage(InvocationData id)
	{
		String component = getComponentNameOfLastBlamePoint(id);
		if (component == null)
		{
			component = formatParameterizedResource(id);
		}
		return component + ": " + ErrorFeature.fetchErrorMessage(id);
	}

}
