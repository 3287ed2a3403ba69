/*
 * Runs the blame-point timing for a JMS receive only when a consumer destination is found for the
 * invocation object and JMSHelper reports a non-empty stack. Start stores a Boolean under a key in
 * the invocation data and finish reads that same key, so the super finish runs only after a
 * delegated start; otherwise each side only logs why it skipped.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JMSReceiveBackendAggregatorTracer extends BlamePointTracer {

	/**
	 * Module tag passed to each JMSHelper.trace call below.
	 */
	private static final Module ModuleName = new Module( "JMSReceiveBackendAggregatorTracer");
    
    public JMSReceiveBackendAggregatorTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int index, InvocationData data) {
        // Also chooses which skip message is logged.
        boolean foundInMap = (JMSHelper.getConsumerDestinationInfoFromSession(data.getInvocationObject()) != null);
    	
    	if (foundInMap && !JMSHelper.isStackEmpty(data)) {
            // Must be set before delegating, because finish pairs its super call with this key.
            data.put("backend.jms.JMSReceiveBackendTracer", Boolean.TRUE);

            super.ITracer_startTrace(index, data);
        } else {
        	if (foundInMap) {
        		JMSHelper.trace(ModuleName, "failed to run JMSReceiveBackendAggregatorTracer.ITracer_startTrace because the Stack was found to be Empty");
        	} else {
        		JMSHelper.trace(ModuleName, "failed to run JMSReceiveBackendAggregatorTracer.ITracer_startTrace  because the destination  was NULL for the Consumer object.Possibly JMSSessionTracer didn't run.");
        	}
        }
    }

    @Override
    public void ITracer_finishTrace(int index, InvocationData data) {
        Boolean wasStartTraceQualified = (Boolean)data.get("backend.jms.JMSReceiveBackendTracer");

        // A null means start skipped this data; the null check guards the unboxing comparison.
        if ((wasStartTraceQualified != null) && (wasStartTraceQualified == true)) {
            super.ITracer_finishTrace(index, data);
        } else {
        	JMSHelper.trace(ModuleName, "failed to call ITracer_finishTrace because the value of the attribute START_TRACE_QUALIFIED_BACKEND_RECEIVE was found as false ");
        }
    }
}
