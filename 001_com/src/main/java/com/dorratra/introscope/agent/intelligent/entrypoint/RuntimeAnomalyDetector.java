/*
 * Contract for per-invocation detectors: check an invocation for an anomaly, act on it, or do both
 * through execute.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.trace.InvocationData;

public interface RuntimeAnomalyDetector {
	public boolean hasNoticedAnomaly(InvocationData currentInvData); 	
	public void execute(InvocationData currentInvData);	
	public void takeAction(InvocationData currentInvData);	

}
