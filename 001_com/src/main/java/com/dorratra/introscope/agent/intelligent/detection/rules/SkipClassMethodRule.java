package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.util.HashCodeUtils;

import java.io.Serializable;

/* Skip if the passed instance matches the specified class and method name exactly */
public class SkipClassMethodRule extends AbstractFailFastRule implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private final String className, methodName;
    
    /**
     * Both names must be non-null, because equals and hashCode are called on them in doExecute,
     * hashCode and equals.
     */
    public SkipClassMethodRule(String className, String methodName) {
        this.className  = className;
        this.methodName = methodName;
    }
    
    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
                                ExecutionStatus status) {
        IndexAwareTraceElement traceElement = trace[currentElementIndex];
        // Fails only when both the class and method names are exactly equal. Unlike the regex
        // rules, this comparison is case-sensitive.
        return ! (className.equals(traceElement.getClassName())
                   && methodName.equals(traceElement.getMethodName()));
    }

    @Override
    public int hashCode() {
        // Hashes both names so that rules equal under equals hash alike.
        return HashCodeUtils.accumulateHashCode(this.className.hashCode(),
                                                this.methodName.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof lets a subclass instance with the same names compare equal.
        if (obj instanceof SkipClassMethodRule) {
            SkipClassMethodRule otherRule = (SkipClassMethodRule) obj;
            return this.className.equals(otherRule.className)
                        && this.methodName.equals(otherRule.methodName);
        }
        return false;
    }
    
    @Override
    public String toString() {
        return String.format("{class=%s, fields={className=%s, methodName=%s}}",
                             this.getClass().getName(), this.className, this.methodName);
    }
    
}
