/*
 * Selects elements in the top given percent of their stack trace by negating a bottom-percent rule
 * built for the remaining percent.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/**
 * Selects elements whose order is in Top N% of the call stack
 */
public class IsInTopNPercentRule extends AbstractRule {
    private final IsInBottomNPercentRule complementRule;
    private final float percentageValue;

    public IsInTopNPercentRule(float percentage) {
        percentageValue = percentage;
        // For 30 percent the complement is 70, with factor 0.3. At size 10 its cutoff is 3, so
        // this rule passes indices 0 to 2. It also passes any index outside the complement's
        // range, such as a negative one.
        complementRule = new IsInBottomNPercentRule(100 - percentage);
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        return !complementRule.doExecute(currentElementIndex, trace, status);
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " + "percentage:" + percentageValue);
    }
}
