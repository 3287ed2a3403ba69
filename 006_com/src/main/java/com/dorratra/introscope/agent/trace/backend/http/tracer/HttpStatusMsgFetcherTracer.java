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

/**
 * Stores the reason phrase of an HTTP status line on the invoked object, only for objects marked
 * as backend calls.
 */
public class HttpStatusMsgFetcherTracer extends ASingleInstanceTracerFactory
{
	
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

	private static Module sModule = new Module("HttpStatusMsgFetcherTracer");

	protected IModuleFeedbackChannel logger = null;

	/**
	 * Constructor for the tracer which records the HTTP status message on the invoked object.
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
	public HttpStatusMsgFetcherTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
		logger = agent.IAgent_getModuleFeedback();
	}

	public void ITracer_startTrace(int index, InvocationData data)
	{

	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{

		try
		{
			boolean isBackendCalledCheckFlag = HttpResponseHelper.getBackendCalledAttribute(data.getInvocationObject());
			if (!isBackendCalledCheckFlag)
				return;
			// "Unknown" is stored whenever the status line does not give a phrase; other header
			// indices store nothing.
			String statusMsg = "Unknown";
			Object arg0Object = data.getInvocationParameterAsObject(0);
			if (arg0Object instanceof Integer)
			{
				// The return value is treated as a status line only when the first argument is the
				// Integer 0.
				if (((Integer) arg0Object).intValue() == 0)
				{
					String statusLine = (String) data.getInvocationReturnValueAsObject();
					// A null return throws, is logged below, and nothing is stored. Example:
					// "HTTP/1.1 404 Not Found" gives codePos 8 and phrasePos 12, so the message is
					// "Not Found".
					if (statusLine.startsWith("HTTP/1."))
					{
						int codePos = statusLine.indexOf(' ');
						if (codePos > 0)
						{

							// get response message
							int phrasePos = statusLine.indexOf(' ', codePos + 1);
							// "HTTP/1.1 200" has no second space and stays "Unknown". A trailing
							// space gives an empty message.
							if (phrasePos > 0 && phrasePos < statusLine.length())
								statusMsg = statusLine.substring(phrasePos + 1);
						}
					}

					HttpResponseHelper.putResponseMessage(data.getInvocationObject(), statusMsg, logger);
				}
			}
		}
		catch (ThreadDeath td)
		{
			// ThreadDeath is rethrown. Other failures, including ones while logging, are
			// swallowed.
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				logger.error(sModule, new StringBuilder("getHttpStatusMessage() Unable to get status message: ").append(t.toString()).toString());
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
		return false;
	}

}
