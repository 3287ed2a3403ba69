/*
 * Wraps the inherited blame point tracer so that its start and its finish run only when the
 * helper's producer check passes for the invocation. The feedback channel is taken from the agent
 * once, at construction, and passed to each check.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class JMSAggregatorTracer  extends BlamePointTracer{

	private final IModuleFeedbackChannel feedback;
	
	public JMSAggregatorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		feedback = agent.IAgent_getModuleFeedback();
	}
	

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		if(JMSHelper.shouldRunProducerTracers( data, feedback) ){
			super.ITracer_startTrace( tracerIndex, data);
		}
		
	}

	/**
	 * The check is evaluated again here rather than remembered from start, so start and finish
	 * stay paired only if the check gives the same answer for both calls on one invocation.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if(JMSHelper.shouldRunProducerTracers( data, feedback) ){
			super.ITracer_finishTrace( tracerIndex, data);
		}
	}
	
}
