package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.detection.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;

/**
 * <p>Fail-fast rules are special rules in that as soon as any one of these rules fail, 
 * the index aware trace element on which rules are being currently executed is marked as not a candidate
 * and the rest of the rule chain is skipped.</p>
 * A passing fail-fast rule does not mark the element as candidate itself; it only lets the chain continue.
 */
public abstract class AbstractFailFastRule extends AbstractRule {
		
	@Override
	public void execute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status, RuleChain ruleChain) {
		boolean result = doExecute(currentElementIndex, trace, status);
		// A failure clears the mark and returns without continuing the chain, so no later rule
		// runs for this element.
		if(result == false){
			status.unMarkAsCandidate();
			if(Logger.isDebugEnabled()){
				String message = "FailFast Rule: " + this.toString()+ " has un-marked element:" + trace[currentElementIndex] + " as candidate.";
				if(status.isMarkedAsCandidate()){
					Logger.logDebugMessage(message);
				}
				else if(Logger.isTraceEnabled()) {
					Logger.logTraceMessage(message);
				}
			}
			return;
		}
		// Passing leaves the current mark unchanged and lets the chain continue.
		ruleChain.doExecuteNextRule(currentElementIndex, trace, status);
	}
}
