/*
 * Fail-fast rule that rejects frames in the top given percentage of their stack trace and passes
 * the rest, using the index and stack size stored on each element.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

public class SkipTopNPercentRule extends AbstractFailFastRule {
	private float percentageValue;
	private float percentageFactor;

	public SkipTopNPercentRule(float percentage) {
		this.percentageValue = percentage;
		// 20 percent becomes 0.2.
		this.percentageFactor = percentage / 100;
	}

	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		IndexAwareTraceElement traceElement = trace[currentElementIndex];
		int index = traceElement.getIndex();
		int size = traceElement.getSizeOfMyStackTrace();

		// first index after the skipped top percentage of the stack
		int start = Math.round(percentageFactor * size);
		
		// With factor 0.5 and size 5, start is round(2.5) = 3, so indexes 0 to 2 are rejected; a
		// negative index always passes.
		if (index >= start || index < 0) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName() + ", " + "percentage:" + percentageValue);
	}
}
