package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

public class SkipBottomNPercentRule extends AbstractFailFastRule {
    /*
     * This is a complement of the "skip top N percent" rule:
     * passes exactly the trace elements that rule skips
     */
    private final SkipTopNPercentRule complementRule;

    public SkipBottomNPercentRule(float percentage) {
        complementRule = new SkipTopNPercentRule(percentage);
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        // This passes only indices in [0, cutoff), where cutoff = round(percentage / 100 * size).
        // With 30 percent and size 10, indices 0 to 2 pass. Negative indices fail.
        return !complementRule.doExecute(currentElementIndex, trace, status);
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " +
                                                                           "percentage:" + complementRule.getPercentageValue());
    }
}
