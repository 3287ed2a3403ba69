package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/* select only if the passed instance occurs in top N percent of the stack */
public class IsInTopNPercentRule extends AbstractRule {

    private final float percentageValue;

    private final IsInBottomNPercentRule complementRule;

    public IsInTopNPercentRule(float percentageValue) {
        this.percentageValue = percentageValue;               
        // Top N percent is the complement of bottom (100 - N) percent, so both share one rounding
        // of the cutoff.
        this.complementRule = new IsInBottomNPercentRule(100 - percentageValue);
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        // Example: size 10 and N 25 give a bottom cutoff of round(2.5) = 3, so indexes 0 to 2 pass
        // here.
        return ! (this.complementRule.doExecute(currentElementIndex, trace, status));
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", percentage:" + this.percentageValue);
    }

}
