package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * One rule of the chain. It looks at the element at currentElementIndex of the trace, may mark or
 * unmark it in the status, and continues the pass by calling the chain's doExecuteNextRule (or
 * ends the pass by not calling it).
 */
public interface Rule {

	void execute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status,
			RuleChain ruleChain);
}
