package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.powerpack.webservices.SOAPUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Reports the SOAP fault a server side web service answers with, once the traced call finishes:
 * the fault string becomes an error in the managed application and the tracer's metric counts
 * it per interval. Each server finds its message context in another parameter of the traced
 * method, so the subclasses say where.
 */
public abstract class ASOAPFaultTracer extends ASingleMetricTracerFactory
{
	private static final String kFaultMessagePrefix = "SOAP Fault: ";

	public ASOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		WSMUtils.refreshLogLevels();
	}

	/**
	 * @return the SOAP message context of the traced call, or null if there is none
	 */
	protected abstract Object getMessageContext(InvocationData data);

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// Nothing to do; the fault is only known at the finish.
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		reportFaultIfExists(data);
	}

	protected IDataAccumulator createDataAccumulator(String formattedMetricName)
	{
		// The counter is fetched when a fault is reported, under the name formatted for that call.
		return null;
	}

	/**
	 * Reports the fault in the SOAP body of the message context, if the body holds one.
	 * 
	 * @return true if a fault was reported
	 */
	protected boolean reportFaultIfExists(InvocationData data)
	{
		try
		{
			Object messageContext = getMessageContext(data);
			if (messageContext == null)
			{
				return false;
			}
			Object body = SOAPUtils.getBody(messageContext);
			Object fault = body == null ? null : WSMUtils.invokeMethodOnObject(body, "getFault");
			if (fault != null)
			{
				reportFault((String) WSMUtils.invokeMethodOnObject(fault, "getFaultString"), data);
				return true;
			}
		}
		catch (Throwable bomb)
		{
			WSMUtils.handleError(getAgent(), "WebServices_Error_Retrieving_Message_Fault", bomb);
		}
		return false;
	}

	/**
	 * Flags the fault as an error of the managed application and, unless it is ignored or
	 * throttled, marks the boundary as failed and counts it in the tracer's metric.
	 */
	protected void reportFault(String faultString, InvocationData data)
	{
		String errorMessage = InvocationData.limitSize(kFaultMessagePrefix + faultString);
		if (ErrorReportingService.flagErrorInManagedApplication(errorMessage))
		{
			getAgent().IAgent_getComponentTracer().noteBoundaryError();
			try
			{
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(formatParameterizedName(data)).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			catch (ESEException e)
			{
				// the metric already exists with another type
				Assertion.wilyFail("Metric type conflict");
			}
		}
	}
}
