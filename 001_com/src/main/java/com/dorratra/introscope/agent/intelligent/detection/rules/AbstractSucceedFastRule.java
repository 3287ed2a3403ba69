package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.detection.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;

/**
 * <ul>
 * 	<li>
 * Succeed-fast rules are special rules in that as soon as any one of these rules pass, the index aware trace element on which 
 * rules are being currently executed is marked as a candidate and the rest of the rule chain is skipped.<br/>
 * </li>
 * <li>
 * A failed invocation of this rule does not imply an element should be marked as <i>not a candidate</i>;
 * the chain simply continues with the next rule.<br/>
 * </li>
 * </ul>
 */ 
public abstract class AbstractSucceedFastRule extends AbstractRule {
			
	@Override
	public void execute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status, RuleChain ruleChain) {
		boolean result = doExecute(currentElementIndex, trace, status);
		// Returning here skips the rest of the chain, so no later rule, including a fail-fast one,
		// can unmark this element.
		if(result == true){
			status.markAsCandidate();
			if(Logger.isDebugEnabled()) {
				Logger.logDebugMessage("SucceedFast Rule: " + this.toString() + " has marked element:" + trace[currentElementIndex] + " as candidate.");
			}
			return;
		}
		// Failure leaves any earlier mark untouched.
		ruleChain.doExecuteNextRule(currentElementIndex, trace, status);
	}
}
