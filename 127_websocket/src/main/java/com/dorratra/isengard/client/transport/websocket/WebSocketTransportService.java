/*
 * Agent service that adds a heartbeat behavior which, about once a second, asks the registered
 * TimedPipedInputStream to check for a read timeout. The stream is kept in a static volatile field
 * set through registerTimedPipedInputStream, which also enables or disables the behavior once
 * startService has created it. At start, the behavior is enabled only if a stream was already
 * registered.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.Map;

public class WebSocketTransportService implements IAgentService
{
	private IAgent fAgent;

	private static final Module kModule = new Module("WebSocketTransportService");
	private IModuleFeedbackChannel fFeedback;

	private static volatile TimedPipedInputStream timedPipedInputStream = null;

	private static IRegisteredBehavior readTimeoutBehavior = null;

	/**
	 * The null check covers a stream cleared after the behavior was last enabled but before this
	 * run.
	 */
	private ITimestampedRunnable readTimeoutChecker = new ITimestampedRunnable()
	{
		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			if (timedPipedInputStream != null)
			{
				timedPipedInputStream.checkForTimout(nowInMillis);
			}
		}
	};

	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map attributes) throws Exception
	{
		fAgent = agent;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fFeedback.info(kModule, "WebSocket Transport Service starting");

		// The third argument sets the initial enabled state, and the period is 1000 ms.
		readTimeoutBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(readTimeoutChecker,
				"Websocket Read Timout Check", timedPipedInputStream != null, 1 * 1000L, true);
	}

	/**
	 * Calling this before startService only stores the stream, and startService then reads it
	 * through its initial enabled flag.
	 */
	public static void registerTimedPipedInputStream(TimedPipedInputStream aTimedPipedInputStream)
	{
		if (aTimedPipedInputStream != null)
		{
			timedPipedInputStream = aTimedPipedInputStream;
			if (readTimeoutBehavior != null)
			{
				readTimeoutBehavior.IRegisteredBehavior_setEnableState(true);
			}
		}
		else
		{
			timedPipedInputStream = null;
			if (readTimeoutBehavior != null)
			{
				readTimeoutBehavior.IRegisteredBehavior_setEnableState(false);
			}
		}
	}

}
