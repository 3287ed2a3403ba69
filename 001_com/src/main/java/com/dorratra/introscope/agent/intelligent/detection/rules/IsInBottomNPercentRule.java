package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/* select only if the passed instance occurs in bottom N percent of the stack */
public class IsInBottomNPercentRule extends AbstractRule {

    private final float percentageValue;

    private final float excludePercentFactor;

    public IsInBottomNPercentRule(float percentageValue) {
        this.percentageValue      = percentageValue;
        // This is the fraction of the stack above the bottom N percent; 30 gives 0.7.
        this.excludePercentFactor = (100 - percentageValue)/100;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        IndexAwareTraceElement traceElement = trace[currentElementIndex];
        final int index  = traceElement.getIndex();
        final int size   = traceElement.getSizeOfMyStackTrace();
        // The cutoff is rounded to the nearest index. Example: size 10 and percentage 25 give
        // round(0.75 * 10) = round(7.5) = 8, so indexes 8 and 9 pass.
        final int cutoff = Math.round(excludePercentFactor * size);

        if (index >= cutoff && index < size) {
            return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", percentage:" + this.percentageValue);
    }

    public float getPercentageValue() {
        return percentageValue;
    }

}
