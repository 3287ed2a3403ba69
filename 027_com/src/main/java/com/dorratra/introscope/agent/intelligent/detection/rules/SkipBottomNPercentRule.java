package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

public class SkipBottomNPercentRule extends AbstractFailFastRule {
    /*
     * This is a complement of the "skip top N percent" rule:
     * passes exactly the trace elements that rule skips
     */
    private final SkipTopNPercentRule complementRule;
    private final float percentage;

    public SkipBottomNPercentRule(float percentage) {
        this.percentage = percentage;
        complementRule = new SkipTopNPercentRule(100 - percentage);
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        // This passes only indices in [0, cutoff), where cutoff = round((100 - percentage) / 100 * size).
        // With 30 percent and size 10, indices 0 to 6 pass. Negative indices fail.
        return !complementRule.doExecute(currentElementIndex, trace, status);
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " +
                                                                           "percentage:" + percentage);
    }
}
