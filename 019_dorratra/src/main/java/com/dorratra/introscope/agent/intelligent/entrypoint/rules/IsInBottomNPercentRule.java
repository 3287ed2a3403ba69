/*
 * Decides whether a trace element falls in the bottom given percentage of its own stack trace,
 * using the index and stack size stored on the element. The cut-off factor is fixed once at
 * construction.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

public class IsInBottomNPercentRule extends AbstractRule {
	private float percentageValue;
	private float excludePercentFactor;

	public IsInBottomNPercentRule(float percentageValue) {
		this.percentageValue = percentageValue;
		// The share of the stack above the bottom slice; 50 percent gives 0.5.
		this.excludePercentFactor = (100 - percentageValue) / 100;
	}

	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		IndexAwareTraceElement traceElement = trace[currentElementIndex];
		int index = traceElement.getIndex();
		int size = traceElement.getSizeOfMyStackTrace();

		// first index belonging to the bottom percentage of the stack
		int start = Math.round(excludePercentFactor * size);
		
		// With factor 0.5 and size 10, start is 5, so indexes 5 to 9 pass; size 5 gives round(2.5)
		// = 3, so only indexes 3 and 4 pass.
		if (index >= start && index < size) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName() + ", " + "percentage:" + percentageValue);
	} 
}
