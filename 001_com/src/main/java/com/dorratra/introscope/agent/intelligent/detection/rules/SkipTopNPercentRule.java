package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/* select only if the passed instance does NOT occur in top N percent of the stack */
public class SkipTopNPercentRule extends AbstractFailFastRule {

    private final float percentageValue, percentageFactor;

    public SkipTopNPercentRule(float percentage) {
        this.percentageValue = percentage;
        this.percentageFactor = percentage/100f;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        IndexAwareTraceElement traceElement = trace[currentElementIndex];
        final int index = traceElement.getIndex();
        final int size = traceElement.getSizeOfMyStackTrace();
        // Example: size 10 and percentage 25 give round(2.5) = 3, so indexes 0 to 2 fail and 3
        // onwards pass. A negative index also passes.
        final int cutoff = Math.round(percentageFactor * size);

        if (index >= 0 && index < cutoff) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName() + ", percentage:" + this.percentageValue);
    }

    public float getPercentageValue() {
        return percentageValue;
    }

}
