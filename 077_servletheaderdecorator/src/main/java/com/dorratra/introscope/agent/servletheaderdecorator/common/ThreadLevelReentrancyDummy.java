package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * The tracer the reentrancy delegators hand to calls nested inside an already traced call on the
 * same thread: it does nothing, so only the outermost call is traced. It holds no state, so one
 * instance serves all.
 */
public final class ThreadLevelReentrancyDummy implements ITracer
{
	private static final ThreadLevelReentrancyDummy kInstance = new ThreadLevelReentrancyDummy();

	private ThreadLevelReentrancyDummy()
	{
	}

	public static ThreadLevelReentrancyDummy getInstance()
	{
		return kInstance;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
	}
}
