package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/**
 * Selects only the element at array position trace.length - n, so n = 1 is the last element. An n
 * of 0 or greater than trace.length selects nothing.
 */
public class IsNthElementFromBottomRule extends AbstractRule {

    private final int order;

    public IsNthElementFromBottomRule(int n) {
        this.order = n;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        if (currentElementIndex == trace.length - order) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                + ", order:" + this.order);
    }

}
