package com.dorratra.introscope.agent.brtm.trace.common;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * PPSimpleTracer:
 * 
 * A "helper class" on top of PPAbstractTracer: it reports no reentrancy, is never shut off,
 * and has empty start/finish trace callbacks, so subclasses only need to supply their own
 * behaviour using the invoke helpers of PPAbstractTracer.
 *
 */
public abstract class PPSimpleTracer extends PPAbstractTracer
{	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Constants
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * kstTracerName
	 * 
	 * The tracerName "PPSimpleTracer".
	 */
	public static final String kstTracerName = "PPSimpleTracer";
	
	
	/**
	 * This field hides PPAbstractTracer.kstTracerName. The inherited static helpers still report
	 * under "PPAbstractTracer".
	 */
	public String getTracerName() 
	{ 
		return kstTracerName;
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		// kNone is reported unconditionally, whatever the subclass does.
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		// This always returns false, so the factory never reports itself as shut off.
		return false;
	}

	/**
	 * PPSimpleTracer:
	 * 
	 * Constructor used by subclasses of PPSimpleTracer.
	 * 
	 * @param	agent				The agent
	 * @param	configAttributes	The configuration attributes
	 * @param	probeIdentification	The probe identifier
	 * @param	instrumentationLog	The instrumentation log
	 * @throws	AgentNotAvailableException
	 */
	public PPSimpleTracer( IAgent agent, AttributeListing configAttributes, ProbeIdentification probeIdentification, Object instrumentationLog )
	   throws AgentNotAvailableException
	{
		super( agent, configAttributes, probeIdentification, instrumentationLog );
	}

	/**
	 * These trace callbacks are empty; a subclass overrides them to act on a call.
	 */
	public void ITracer_startTrace(int iMethodIndex, InvocationData invocationData)
	{
	}

	public void ITracer_finishTrace(int iMethodIndex, InvocationData invocationData)
	{
	}
	
}
