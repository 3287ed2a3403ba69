/*
 * Contract for holding one entry point detection rule engine and one trace recorder; registering
 * an engine reports through its boolean whether it took effect.
 */
package com.dorratra.introscope.agent.intelligent.detection;

import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;

public interface BoundaryDetectionAdmin {

	public boolean registerEntryPointDetectionRuleEngine(RuleEngine ruleEngine);	

	public RuleEngine getEntryPointDetectionRuleEngine();
	
	public TraceRecorder getStrackTraceRecorder();
	
	public void setTraceRecorder(TraceRecorder traceRecorder);
}
