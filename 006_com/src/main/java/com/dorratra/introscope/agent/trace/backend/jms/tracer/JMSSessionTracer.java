/*
 * Records consumer details when a call finishes, handing the helper the call's return value
 * together with its first argument; start does nothing. The reentrancy level is calculated with
 * none as its default, and shutoff is always reported as false.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JMSSessionTracer  extends ASingleInstanceTracerFactory {
	
	/**
	 * Field initializers run after the superclass constructor returns, so this calculation sees
	 * whatever the superclass has set up.
	 */
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	private static Module sModule = new Module ("JMSSessionTracer");
	
	public JMSSessionTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
		
	}

	public void ITracer_startTrace(int index, InvocationData data) {
		//do nothing here
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
			// The return value is passed on without a null check.
			Object msgConsumer = data.getInvocationReturnValueAsObject();
			JMSHelper.populateConsumerDetails(msgConsumer, data.getInvocationParameterAsObject(0));
	} 

	/** Reentrancy level */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReEntryLeveL;
	}

	/** Shutoff? (never)*/
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
