/*
 * On trace start, looks up a JMS message stored in the invocation data under
 * "jms.receive.invocationobj.key". When one is present, it extracts the message's correlation id
 * with JMSCorrelationHelper and passes it to the inherited setIncomingCorrelationId under the
 * "CorJMSCrossProcessData" label.
 */
package com.dorratra.introscope.agent.trace.correlation.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSCorrelationHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.correlation.BackendProtocolsCorrelationTracer;
import com.dorratra.util.properties.AttributeListing;

public class JMSIncomingCorrelationByReturnTracer extends BackendProtocolsCorrelationTracer implements BackendProtocolsConstants {

    public JMSIncomingCorrelationByReturnTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
    }


    @Override
    public void ITracer_startTrace(int traceIndex, final InvocationData invocationData) {
        
        Object msg = invocationData.get("jms.receive.invocationobj.key");

        // If no message is stored there is nothing to correlate, and the call returns without
        // touching the invocation data.
        if(null != msg){
         setIncomingCorrelationId(invocationData, JMSCorrelationHelper.getCorrelationId(msg, invocationData, logger, module), "CorJMSCrossProcessData");
        }
    }



}
