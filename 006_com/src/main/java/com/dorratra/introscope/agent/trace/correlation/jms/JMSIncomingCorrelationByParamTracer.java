/*
 * Handles a received JMS message by finding the traced method's javax.jms.Message argument through
 * JMSCorrelationHelper. If one is found, its correlation ID is passed to the inherited
 * setIncomingCorrelationId under the key "CorJMSCrossProcessData". If none is found, the call only
 * writes a debug log line.
 */
package com.dorratra.introscope.agent.trace.correlation.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSCorrelationHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.correlation.BackendProtocolsCorrelationTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * This is called when a JMS message is received
 * 
 */

public class JMSIncomingCorrelationByParamTracer extends BackendProtocolsCorrelationTracer implements
		BackendProtocolsConstants {



	public JMSIncomingCorrelationByParamTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);

	}

	/**
	 * Finds incoming correlation CrossProcessID/xidData
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		// The debug flag is read once so the fallback branch can skip building its log text when
		// debug logging is off.
		boolean debug = logger.isDebugEnabled(module);

		// A null result means the invocation has no non-null argument assignable to
		// javax.jms.Message, so no correlation ID can be read.
		Object message = JMSCorrelationHelper.findMessageParameter(invocationData, logger, module);
		if (message != null)
		{
			setIncomingCorrelationId(invocationData,
					// getCorrelationId() must only be called if there is a
					// non-null message parameter to utilize
					JMSCorrelationHelper.getCorrelationId(message, invocationData, logger, module),
					"CorJMSCrossProcessData");
		} else
		{
			if (debug)
			{
				logger.debug(module,
						"No non-null parameter found that is assignable to javax.jms.Message for method: " +
								invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName());
			}
		}
	}

}
