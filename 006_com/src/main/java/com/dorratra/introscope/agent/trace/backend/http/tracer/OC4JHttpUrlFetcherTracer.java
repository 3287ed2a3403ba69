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

import java.net.URL;

/**
 * Tracer for OC4J HTTP URL fetching.
 * <p>
 * Stores the URL passed as the first argument of the traced method on the invoked object.
 */
public class OC4JHttpUrlFetcherTracer extends ASingleInstanceTracerFactory
{

	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

	private static Module sModule = new Module("OracleHttpURIFetcherTracer");

	protected IModuleFeedbackChannel logger = null;

	/**
	 * Constructor for the tracer which records the URL on the invoked object.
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
	public OC4JHttpUrlFetcherTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
		logger = agent.IAgent_getModuleFeedback();
	}

	/**
	 * Nothing to do before the call. The URL argument is read when the call finishes.
	 */
	public void ITracer_startTrace(int index, InvocationData data)
	{
		
	}

	/**
	 * Captures the URL argument and stores it on the invoked object.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			// A null first argument stores nothing.
			Object URIobj = data.getInvocationParameterAsObject(0);
			if (URIobj != null)
			{
				// Unlike the status fetchers, there is no backend-called check, so every call
				// stores its URL. A non-URL argument throws ClassCastException, which is logged
				// below.
				HttpResponseHelper.putURL(data.getInvocationObject(), (URL) URIobj, logger);
			}
		}
		catch (ThreadDeath td)
		{
			// ThreadDeath is rethrown. Other failures are swallowed so the traced method never
			// fails because of tracing.
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				// A failure while logging is swallowed as well.
				logger.error(sModule, new StringBuilder("setupRequest() Unable to get url: ").append(t.toString()).toString());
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
		// Never shut off, so every matching call is traced.
		return false;
	}
}
