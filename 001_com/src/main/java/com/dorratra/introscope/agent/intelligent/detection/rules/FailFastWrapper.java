/*
 * Gives any AbstractRule fail-fast behaviour: only the wrapped rule's doExecute decision is used,
 * and the inherited execute unmarks the element and stops the chain when it is false.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

public class FailFastWrapper extends AbstractFailFastRule {
	
	private final AbstractRule rule;

	public FailFastWrapper(AbstractRule rule) {
		this.rule = rule;
	}
	
	@Override
	public boolean doExecute(int currentElementIndex,
			IndexAwareTraceElement[] trace, ExecutionStatus status) {
		// A null wrapped rule always fails.
		if (rule != null) {
			return rule.doExecute(currentElementIndex, trace, status);
		}
		return false;
	}

}
