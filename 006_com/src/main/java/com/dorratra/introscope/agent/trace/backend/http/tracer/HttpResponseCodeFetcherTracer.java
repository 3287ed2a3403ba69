/*
 * Records the HTTP response code returned by a traced method onto the invoked object through
 * HttpResponseHelper. It does nothing when the call starts and all of its work when the call
 * finishes. A code is stored only when HttpResponseHelper reports the backend-called attribute on
 * that object. HttpURLConnectionBackendTracer sets that attribute when it starts a backend trace.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpResponseHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class HttpResponseCodeFetcherTracer extends ASingleInstanceTracerFactory
{
	
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

	private static Module sModule = new Module("HttpResponseCodeFetcherTracer");

	protected IModuleFeedbackChannel logger = null;

	/**
	 * Constructor for the tracer which records the HTTP response code on the invoked object.
	 * 
	 * @param agent
	 *            the agent for this instance
	 * @param attributeListing
	 *            the attributes for this tracer instance
	 * @param probeIdentification
	 *            the probe identification which was matched
	 * @param sample
	 *            the traced object
	 */
	public HttpResponseCodeFetcherTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
		logger = agent.IAgent_getModuleFeedback();
	}

	/**
	 * Empty because the response code only exists as the return value, once the call has finished.
	 */
	public void ITracer_startTrace(int index, InvocationData data)
	{

	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{

		try
		{

			// The unboxing runs before the attribute check, so a null or non-Integer return value
			// throws here and is only logged, even for objects that are not being traced.
			int iResponse = ((Integer) data.getInvocationReturnValueAsObject()).intValue();
			boolean isBackendCalledCheckFlag = HttpResponseHelper.getBackendCalledAttribute(data.getInvocationObject());
			if (!isBackendCalledCheckFlag)
				return;
			HttpResponseHelper.putResponseCode(data.getInvocationObject(), iResponse, logger);
		}
		catch (ThreadDeath td)
		{
			// ThreadDeath is rethrown ahead of the generic Throwable handler so that thread stop
			// requests still take effect.
			throw td;
		}
		catch (Throwable t)
		{
			// Failures while logging are swallowed so that no exception from this tracer reaches
			// the traced application; ThreadDeath again passes through.
			try
			{
				logger.error(sModule, new StringBuilder("getHttpStatusCode() Unable to get response code: ").append(t.toString()).toString());
				logger.verbose(t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable tt)
			{

			}
		}

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReEntryLeveL;
	}

	public boolean ITracerFactory_isShutoff()
	{
		// Never shut off, unlike BaseHttpBackendTracer, so codes are still recorded when another
		// backend is on the virtual stack.
		return false;
	}
}
