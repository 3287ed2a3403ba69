package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/* the negation of SkipTopNPercentRule with the same percentage */
public class SkipBottomNPercentRule extends AbstractFailFastRule{

    /**
     * Passes only the elements SkipTopNPercentRule would reject. Example: size 10 and percentage
     * 25 give cutoff round(2.5) = 3, so only indexes 0 to 2 pass.
     */
    private final SkipTopNPercentRule complementRule;

    public SkipBottomNPercentRule(float percentage) {
        this.complementRule = new SkipTopNPercentRule(percentage);
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        return ! ( this.complementRule.doExecute(currentElementIndex, trace, status) );
    }
    
    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", percentage:" + this.complementRule.getPercentageValue());
    }

}
