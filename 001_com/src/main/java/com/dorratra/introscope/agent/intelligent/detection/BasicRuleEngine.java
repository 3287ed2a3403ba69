/*
 * Walks a stack trace from its last element backwards, running the inherited executeRules on each
 * element and collecting those whose status ends up marked as candidate. The walk stops at the
 * configured candidate count, past the depth limit, or at the start of the trace; candidates are
 * listed in visiting order.
 */
package com.dorratra.introscope.agent.intelligent.detection;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.AbstractRuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RulesExecutionStatus;

import java.util.ArrayList;
import java.util.List;

public class BasicRuleEngine extends AbstractRuleEngine {

	private int maxInitialCandidates;
	private int maxDepthToTraverse;
	
	public BasicRuleEngine(int maxInitialCandidates, int maxDepthToTraverse) {
		this.maxInitialCandidates = maxInitialCandidates;
		this.maxDepthToTraverse = maxDepthToTraverse;
	}

	public List<IndexAwareTraceElement> execute(IndexAwareTraceElement[] trace) {
		Logger.logDebugMessage("Basic Rule Engine started executing rules for stack trace received.");
		return identifyCandidates(trace);
	}
	
	private List<IndexAwareTraceElement> identifyCandidates(IndexAwareTraceElement[] traceElements) {
		List<IndexAwareTraceElement> identifiedCandidates = new ArrayList<IndexAwareTraceElement>();
		int length = traceElements.length;
		IndexAwareTraceElement element = null;
		ExecutionStatus status = null;
		int numCandidatesDetected = 0;
		boolean maxDepthReached = false;
		
		if(length > 0){
			// The depth flag is set after each element, before index is decremented: with length
			// 10 and maxDepthToTraverse 3, indexes 9, 8, 7 and 6 are examined;
			// maxInitialCandidates 0 examines none.
			for (int index = length-1; index >= 0 && numCandidatesDetected < maxInitialCandidates && !maxDepthReached; maxDepthReached = (length-index) > maxDepthToTraverse, index--) {
				element = traceElements[index];		
				// Each element gets a fresh status seeded with the limit and the count found so
				// far.
				status = new RulesExecutionStatus(maxInitialCandidates, numCandidatesDetected);
				try{
					executeRules(index, traceElements, status);					
				}
				catch(Exception e){
					Logger.logDebugMessage("Exception while executing rules on element:" + element, e);
				}
				if(status.isMarkedAsCandidate()){
					element = traceElements[index];
					identifiedCandidates.add(element);
					numCandidatesDetected++;
				}
			}
		}
		return identifiedCandidates;
	}
	
	public void setMaxInitialCandidates(int maxInitialCandidates) {
		this.maxInitialCandidates = maxInitialCandidates;
	}

	public void setMaxDepthToTraverse(int maxDepthToTraverse) {
		this.maxDepthToTraverse = maxDepthToTraverse;
	}	
}
