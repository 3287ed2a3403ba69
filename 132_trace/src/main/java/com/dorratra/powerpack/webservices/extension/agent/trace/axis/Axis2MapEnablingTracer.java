/*
 * Starts and finishes the superclass map-enabling trace only for Axis2 calls whose message context
 * has no "TRANSPORT_OUT" property. Each start pushes one Boolean onto a stack. The flag is true
 * only when the superclass trace was started. Each finish pops the newest flag and finishes the
 * superclass trace only if that flag is true. Start and finish calls must therefore come in
 * matched, nested pairs, because the stack pairs them in last-in-first-out order.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.axis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extensions.trace.MapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Stack;

public class Axis2MapEnablingTracer extends MapEnablingTracer
{
	/**
	 * One flag per start that has not yet been finished, so the stack size equals the current
	 * nesting depth.
	 */
	Stack doFinish = new Stack();
	protected IModuleFeedbackChannel logger = null;
	
	public Axis2MapEnablingTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
		logger = agent.IAgent_getModuleFeedback();
		WSMUtils.refreshLogLevels();
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		if(logger != null && logger.isDebugEnabled())
			logger.debug( "Axis2MapEnablingTracer:: ITracer_finishTrace" + " doFinish" + doFinish);
						
		Boolean finish =  (Boolean)doFinish.pop();
		if (finish.booleanValue()) 
		{
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		Object transportOut = null;
		// The depth is taken before any push, so the catch block can tell whether this call has
		// already pushed its flag.
		int depth = doFinish.size();
		
		try
		{
			if(logger != null && logger.isDebugEnabled())
				logger.debug( "Axis2MapEnablingTracer");
			
			// Invocation argument 1 is the message context, and it is only read through
			// reflection.
			Object messageContext = data.getInvocationParameterAsObject(1);  

			// only trace when the message context has no "TRANSPORT_OUT" property
			transportOut = WSMUtils.invokeMethodOnObject(messageContext,"getProperty",new Class[]{String.class},new Object[]{"TRANSPORT_OUT"});
			if (transportOut == null)
			{
				// The flag is pushed before the superclass start, so if that start throws, the
				// size is already depth+1 and the catch adds no second flag.
				doFinish.push(new Boolean(true));
				super.ITracer_startTrace(tracerIndex, data);
				if(logger != null && logger.isDebugEnabled())
					logger.debug( "Axis2MapEnablingTracer:: transportOut == null");
			}
			else
			{
				doFinish.push(new Boolean(false));
				if(logger != null && logger.isDebugEnabled())
					logger.debug( "Axis2MapEnablingTracer:: transportOut != null");
			}
			
		}
		catch(Throwable bomb)
		{
			// Example: with depth 2, if getProperty throws, the size is still 2, so false is
			// pushed and the matching finish pops it and skips the superclass finish.
			if (doFinish.size() == depth)
				doFinish.push(new Boolean(false));
			String message = "Axis2MapEnablingTracer " + "ITracer_startTrace stack trace:  " + bomb;
			
			WSMUtils.handleException( getAgent(), message, bomb );
		}
	}

}
