package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/* select all instances - unconditional */
public class UnconditionalSelectRule extends AbstractRule {

    /**
     * Passes for every element and status without reading the trace, so even an out-of-range index
     * passes.
     */
    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        return true;
    }
    
    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", selected = true");
    }
    
}
