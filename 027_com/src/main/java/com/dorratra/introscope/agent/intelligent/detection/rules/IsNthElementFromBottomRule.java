/*
 * Selects only the element at a fixed distance from the end of the trace array, counted by array
 * position rather than by the element's own index.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

public class IsNthElementFromBottomRule  extends AbstractRule {
    private final int order;

    public IsNthElementFromBottomRule(int n) {
        order = n;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        // For n = 1 and a trace of length 5, only position 4 passes. n = 0 or n greater than the
        // length never passes.
        if (currentElementIndex == trace.length - order) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " + "order:" + order);
    }
}
