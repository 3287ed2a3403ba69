/*
 * Error reporting tracer for calls whose first argument is treated as the message. Calls with a
 * null first argument are skipped at both start and finish. At finish, the inherited reporting
 * runs only when the helper finds no redelivery marker on the message.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class JMSListenerErrorTracer  extends MethodThrewErrorReportingTracer{
	protected final IModuleFeedbackChannel feedback;

	public JMSListenerErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);		
		feedback = agent.IAgent_getModuleFeedback();
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		Object message = data.getInvocationParameterAsObject( 0);
		if (message == null) {
			return;
		}
		super.ITracer_startTrace(tracerIndex, data);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object message = data.getInvocationParameterAsObject( 0);
		if (message == null) {
			return;
		}
		// Start has no redelivery check, so a redelivered message still starts the inherited
		// trace, but its finish never reaches the parent.
		if (!JMSHelper.isMessageRedeliverySet(message, feedback, data)) {
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}
}
