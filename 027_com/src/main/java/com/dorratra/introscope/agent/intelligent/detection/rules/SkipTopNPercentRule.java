/*
 * Fail-fast rule that rejects elements in the first given percent of their own stack trace.
 * Position is judged from the index and size each element reports. The bottom-percent skip rule
 * negates this rule for its own check.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

public class SkipTopNPercentRule extends AbstractFailFastRule {

    private final float percentageValue;
    private final float percentageFactor;

    public SkipTopNPercentRule(float percentage) {
        percentageValue = percentage;
        // For 30 percent the factor is 0.3.
        percentageFactor = percentage / 100;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        IndexAwareTraceElement traceElement = trace[currentElementIndex];
        int index = traceElement.getIndex();
        int size = traceElement.getSizeOfMyStackTrace();
        // With 30 percent and size 10, the cutoff is 3, so indices 0 to 2 fail and 3 onward pass.
        // A negative index always passes.
        int cutoff = Math.round(percentageFactor * size);
        if (index >= 0 && index < cutoff) {
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " + "percentage:" + percentageValue);
    }

    public float getPercentageValue() {
        return percentageValue;
    }
}
