/*
 * Rule that selects every element, whatever its position or trace.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

public class UnconditionalSelectRule extends AbstractRule {

    @Override
    public boolean doExecute(int currentElementIndex,
                             IndexAwareTraceElement[] trace, ExecutionStatus status) {
        // Ignores index, trace and status.
        return true;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " +
                                                                       "selected = true");
    }

}
