package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.detection.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;

/**
 * <p>Base rule. A rule's execution either marks the current element as candidate or does nothing, 
 * after which the next rule in the chain is executed.</p>
 * 
 * Subclasses implement doExecute() to decide whether the element should be marked; the marking itself
 * is done by execute().
 */
public abstract class AbstractRule implements Rule {

	/**
	 * The chain always continues. A false result never clears a mark set by an earlier rule.
	 */
	public void execute(int currentElementIndex,
			IndexAwareTraceElement[] trace, ExecutionStatus status, RuleChain ruleChain) {
		boolean result = doExecute(currentElementIndex, trace, status);		
		if(result == true){
			status.markAsCandidate();
			// The guard avoids building the message string when debug logging is off.
			if(Logger.isDebugEnabled()) {
				Logger.logDebugMessage("Rule: " + this.toString() + " has marked element:" + trace[currentElementIndex] + " as candidate.");
			}
		}
		ruleChain.doExecuteNextRule(currentElementIndex, trace, status);
	}
	
	//SPI method that is invoked by execute method to determine if the element passes this rule.
	public abstract boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status);	

	/**
	 * For example, an AndRule prints as "{AndRule}".
	 */
	public String toString() {
		return CommonUtils.formatStringRep(this.getClass().getSimpleName());
	}	
}
