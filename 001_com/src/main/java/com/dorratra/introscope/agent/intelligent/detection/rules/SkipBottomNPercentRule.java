package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/* the negation of SkipTopNPercentRule with 100 minus the percentage */
public class SkipBottomNPercentRule extends AbstractFailFastRule{

    /**
     * Passes only the elements SkipTopNPercentRule(100 - N) would reject. Example: size 10 and
     * percentage 30 give cutoff round(7) = 7, so only indexes 0 to 6 pass.
     */
    private final SkipTopNPercentRule complementRule;
    private final float percentage;

    public SkipBottomNPercentRule(float percentage) {
        this.percentage = percentage;
        this.complementRule = new SkipTopNPercentRule(100 - percentage);
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        return ! ( this.complementRule.doExecute(currentElementIndex, trace, status) );
    }
    
    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", percentage:" + this.percentage);
    }

}
