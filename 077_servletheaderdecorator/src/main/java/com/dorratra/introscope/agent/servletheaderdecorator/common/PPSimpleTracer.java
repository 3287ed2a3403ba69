package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * The decorator's tracer base on top of PPAbstractTracer (the same as the browser response time
 * tracers' PPSimpleTracer, over this package's method cache): no reentrancy, never shut off,
 * empty start and finish, so a subclass supplies only its own behaviour through the invoke
 * helpers.
 */
public abstract class PPSimpleTracer extends PPAbstractTracer
{
	public static final String kstTracerName = "PPSimpleTracer";

	public String getTracerName()
	{
		return kstTracerName;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public PPSimpleTracer(IAgent agent, AttributeListing configAttributes, ProbeIdentification probeIdentification, Object instrumentationLog)
		throws AgentNotAvailableException
	{
		super(agent, configAttributes, probeIdentification, instrumentationLog);
	}

	public void ITracer_startTrace(int iMethodIndex, InvocationData invocationData)
	{
	}

	public void ITracer_finishTrace(int iMethodIndex, InvocationData invocationData)
	{
	}
}
