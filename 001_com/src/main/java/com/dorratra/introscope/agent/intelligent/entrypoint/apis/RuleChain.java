package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * The continuation a rule calls to hand the element on to the next rule of the chain.
 */
public interface RuleChain {

	void doExecuteNextRule(int currentElementIndex, IndexAwareTraceElement[] trace,
			ExecutionStatus status);
}
