/*
 * On every trace start, logs a message through the agent's module feedback channel and blocks the
 * traced thread for a configured number of seconds. The delay and a label for the probed method
 * are fixed at construction, and finishing a trace does nothing.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class InjectDelayTracer extends ASingleInstanceTracerFactory {

	public static Module kModule = new Module("InjectDelayTracer");
	
	public final IModuleFeedbackChannel feedback;
	private final int delay;
	private final String name;
	
	public InjectDelayTracer(final IAgent agent,
			final AttributeListing aListing, final ProbeIdentification aProbeIdentification,
			Object aSampleTracedObject) {
		super(agent, aListing, aProbeIdentification, aSampleTracedObject);
		feedback = agent.IAgent_getModuleFeedback();
		// Non-numeric text in the "delay" parameter makes construction fail with
		// NumberFormatException.
		delay = new Integer(getParameter("delay")).intValue();
		// The method name and descriptor are joined with no separator, so class a.B, method run
		// and descriptor ()V give a.B:run()V.
		name = aProbeIdentification.getProbeClassName() + ":" + aProbeIdentification.getProbeMethodName() + aProbeIdentification.getProbeMethodDescriptor();
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void ITracer_startTrace(int tracerIndex,
			InvocationData aInvocationData) {
		feedback.info(kModule, "Sleeping for " + delay + "seconds in "+ name);
		try {
			// Seconds become milliseconds, so a delay of 3 sleeps 3000 ms.
			Thread.sleep(delay * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void ITracer_finishTrace(int tracerIndex,
			InvocationData aInvocationData) {
	}
}
