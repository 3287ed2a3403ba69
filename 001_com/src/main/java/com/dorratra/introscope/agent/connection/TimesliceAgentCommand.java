/*
 * Carries one timeslice of metric bindings and of metrics that went away, and sends both to the
 * agent bridge when handled. ReportingQueue calls isFirstTimeslice to decide when its wait after a
 * reconnect ends.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.CompressingAgentMetricDataSet2;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.wilyassert.Assertion;

/**
 * Command to record a timeslice of data
 */
class TimesliceAgentCommand implements IAgentCommand {
	private final IAgentBridgeService fAgentBridge;
	private final AgentMetricData[] fBindings;
	private final AgentMetric[] fDeadMetrics;
	private final boolean fIsFirstTimeSlice;

	public TimesliceAgentCommand(final IAgentBridgeService agentBridge,
			final AgentMetricData[] bindings,
			final AgentMetric[] deadMetrics,
			final boolean firstTimeSlice) {
		super();
		fAgentBridge = agentBridge;
		fBindings = bindings;
		fDeadMetrics = deadMetrics;
		fIsFirstTimeSlice = firstTimeSlice;
		// Checking at construction catches a binding to kNullAgentMetric when the command is
		// built, not when it is sent; a null array or element fails here with a
		// NullPointerException.
		checkBindings();
	}
    
	// asserts that no binding refers to the null agent metric
	private void checkBindings(){
		for (int i=0;i<fBindings.length;i++) {
			if(fBindings[i].getAgentMetric()==AgentMetric.kNullAgentMetric){
				Assertion.wilyAssert(false);
			}
		}
    }
    
	public void handleAgentCommand() throws Exception {

        // Empty arrays make no bridge call.
        if ( fBindings.length > 0 ) {
			// The property defaults to "true" and the comparison is exact, so only an unset
			// property or the literal "true" sends the compressed set; any other value, even
			// "TRUE", sends the raw array.
			if (System.getProperty("com.dorratra.introscope.agent.usecompresseddata", "true").equals("true")) {
				fAgentBridge.recordTimesliceBindingList(new CompressingAgentMetricDataSet2(fBindings));
			} else {
				fAgentBridge.recordTimesliceBindingList(fBindings);
			}
        }
        if ( fDeadMetrics.length > 0) {
            fAgentBridge.handleMetricsWentAway(fDeadMetrics);
        }
    }
	
	public boolean isFirstTimeslice(){
		return fIsFirstTimeSlice;
	}

}
