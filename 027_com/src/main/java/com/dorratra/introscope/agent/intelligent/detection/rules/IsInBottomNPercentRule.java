/*
 * Selects a trace element when its index falls within the last given percent of its stack trace.
 * The index and size come from what the element itself reports, not from its position in the
 * array. The inclusive lower cutoff is rounded from a factor fixed at construction.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

public class IsInBottomNPercentRule  extends AbstractRule {
    private final float percentageValue;
    private final float excludePercentFactor;

    public IsInBottomNPercentRule(float percentage) {
        percentageValue = percentage;
        // Fraction of the trace that lies before the selected tail; for 30 percent this is 0.7.
        excludePercentFactor = ((float) (100 - percentage)) / 100;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        IndexAwareTraceElement traceElement = trace[currentElementIndex];
        int index = traceElement.getIndex();
        int size = traceElement.getSizeOfMyStackTrace();
        // With 30 percent and size 10, the cutoff rounds 7.0 to 7, so indices 7 to 9 pass. Indices
        // at or beyond size fail.
        int cutoff = Math.round(excludePercentFactor * size);
        if (index >= cutoff && index < size) {
            return true;
        } else {
            return false;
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
