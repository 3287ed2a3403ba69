/*
 * Records servlet transactions for the active business-recording sessions. ITracer_startTrace
 * clears per-thread recording data and, when at least one session exists, wraps the invocation
 * data in a BizRecordingDataWrapper held in fWrapper. ITracer_finishTrace reads that wrapper,
 * checks each session's client address and language filters, and sends one shared
 * BizTransactionRecordedComponent to the connector of every matching session. Failures go to the
 * agent's debug feedback instead of into the traced request; ThreadDeath is the exception and is
 * rethrown.
 */
package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.common.bizrecording.BizTransactionRecordedComponent;
import com.dorratra.introscope.spec.server.beans.bizrecording.IEMBizRecordingServiceCallback;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;
import java.util.Map;

class BizRecordingServletTracerInstance implements ITracer
{
	private final IAgent fAgent;
	private final IModuleFeedbackChannel fFeedback;
	/**
	 * Values are BizRecordingSession objects and keys are not read here; an empty map switches
	 * both trace callbacks off.
	 */
	private final Map fSessions;
	/**
	 * Set by ITracer_startTrace and read by ITracer_finishTrace, so the two calls must be paired
	 * on the same instance.
	 */
	private BizRecordingDataWrapper fWrapper;

	public BizRecordingServletTracerInstance(IAgent agent, Map sessions)
	{
		fAgent = agent;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fSessions = sessions;
		fWrapper = null;
	}

	/**
	 * @see ITracer#ITracer_startTrace(int, InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// The reset comes before the empty-sessions return, so thread-local data is cleared on
		// every request even when nothing is recorded.
		BizRecordingDataWrapper.resetThreadLocalData();
		if (fSessions.size() == 0) return;

		try
		{
			// A failure while wrapping is logged and leaves fWrapper as it was.
			fWrapper = new BizRecordingDataWrapper(data);
		}
		catch (Throwable e)
		{
			fFeedback.debug("Failed to start recording in BizRecordingTracer", e);
		}
	}

	/**
	 * @see ITracer#ITracer_finishTrace(int, InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		//quick look to see if we need to bother at all
		if (fSessions.size() == 0) return;
		
		// Stays null until some session matches; checked after the loop to decide whether to log
		// the recorded component.
		BizTransactionRecordedComponent btc = null;
		try
		{
			// Address and language are read once and compared against every session's filters.
			BizRecordingDataWrapper wrapper = fWrapper;
			String address = wrapper.getRemoteAddress();
			String language = wrapper.getAcceptLanguage();
			Iterator itr = fSessions.entrySet().iterator();
			while (itr.hasNext())
			{
				Map.Entry entry = (Map.Entry)itr.next();
				BizRecordingSession session = (BizRecordingSession)entry.getValue();
				if (session.matches(address, language))
				{
					//built once and shared by all matching sessions
					if (btc == null)
					{
						btc = new BizTransactionRecordedComponent();
						btc.setName(wrapper.getName());
						btc.setPathParams(wrapper.getPath());
						btc.setRecordingDate(wrapper.getRecordingDate());
						btc.setServerIPAddress(wrapper.getServerAddress());
						btc.setServerPort(wrapper.getServerPort());
						btc.setRequestHeader(wrapper.getRequestHeader());
						btc.setRequestBody(wrapper.getRequestBody());
						btc.setResponseHeader(wrapper.getResponseHeader());
						btc.setResponseBody(wrapper.getResponseBody());
					}
					// A matching session without a connector still causes the component to be
					// built and logged, but nothing is sent for it.
					if (session.getConnector() != null)
					{
						IEMBizRecordingServiceCallback callback = (IEMBizRecordingServiceCallback)session.getConnector().getInterface();
						callback.recordComponent(session.getSessionId(), btc);
					}
				}
				else
				{
					// The message is built only when debug is on, so rejected requests cost no
					// string work otherwise.
					if (fFeedback.isDebugEnabled())
					{
						StringBuilder buf = new StringBuilder();
						buf.append("BizRecording component rejected")
						   .append("\nAddress=").append(address).append(" vs ClientIPFilter=").append(session.getClientIpFilter())
						   .append("\nLanguage=").append(language).append(" vs LanguageFilter=").append(session.getLanguageFilter())
						   .append('\n');					
						fFeedback.debug(buf.toString());
					}
				}
			}
			if (btc != null)
			{
				if (fFeedback.isDebugEnabled())
				{
					StringBuilder buf = new StringBuilder();
					buf.append("BizRecording component recorded")
					   .append("\nName=").append(wrapper.getName())
					   .append("\nPath=").append(wrapper.getPath())
					   .append("\nDate=").append(wrapper.getRecordingDate())
					   .append("\nAddress=").append(wrapper.getServerAddress())
					   .append("\nPort=").append(wrapper.getServerPort())
					   .append("\nRequestHeader=\n").append(wrapper.getRequestHeader())
					   .append("\nRequestBody=").append(wrapper.getRequestBody())
					   .append("\nResponseHeader=\n").append(wrapper.getResponseHeader())
					   .append("\nResponseBody=").append(wrapper.getResponseBody())
					   .append('\n');					
					fFeedback.debug(buf.toString());
				}
			}
		}
		catch (ThreadDeath td)
		{
			// Rethrown so that stopping a thread is not swallowed by the Throwable catch below.
			throw td;
		}
		catch (ConnectionException ce)
		{
			// These specific catches must stay ahead of Throwable, or the compiler rejects them as
			// unreachable.
			fFeedback.debug("ConnectionException in BizRecordingTracer", ce);
		}
		catch (ServiceException se)
		{
			fFeedback.debug("ServiceException in BizRecordingTracer", se);
		}
		catch (Throwable e)
		{
			fFeedback.debug("Failed to record in BizRecordingTracer", e);
		}
	}
}
