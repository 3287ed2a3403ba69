package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/* select only if the passed instance occurs in bottom N elements of the stack */
public class IsInBottomNElementsRule extends AbstractRule {
    
    private final int value;

    public IsInBottomNElementsRule(int value) {
        this.value = value;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        IndexAwareTraceElement traceElement = trace[currentElementIndex];
        final int index = traceElement.getIndex();
        final int size = traceElement.getSizeOfMyStackTrace();
        // Bottom means the highest indexes. If value is at least the stack size, the cutoff stays
        // at 0 and every element qualifies. Example: size 10 and value 3 give cutoff 7, so indexes
        // 7 to 9 pass.
        final int cutoff = (value < size) ? (size - value) : 0;
        if (index >= cutoff && index < size) {
            return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", value:" + this.value);
    }
    
}
