/*
 * Passes only the element whose array position is exactly n places from the end of the trace
 * array.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

public class IsNthElementFromBottomRule extends AbstractRule {
	private int order;
	
	public IsNthElementFromBottomRule(int n) {
		order = n;
	}
	
	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		// Uses the array position, not the element's stored index; n of 1 selects the last
		// element, while n of 0 or above trace.length matches nothing.
		if(currentElementIndex == (trace.length - order)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName() + ", " + "order:" + order);
	}
}
