/*
 * Fail-fast rule that rejects an element only when both its class name and its method name equal
 * the configured pair exactly. Equality and hashing both use that same pair, so equal rules can
 * share a set or map key. The class is serializable.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.util.HashCodeUtils;

import java.io.Serializable;

public class SkipClassMethodRule  extends AbstractFailFastRule implements Serializable  {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final String methodName;

    public SkipClassMethodRule(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        IndexAwareTraceElement traceElement = trace[currentElementIndex];
        // Exact, case-sensitive comparison, unlike the regex rules. With ("a.B", "run"), the
        // element a.B.run fails, while a.B.stop and a.C.run pass.
        return !className.equals(traceElement.getClassName()) ||
               !methodName.equals(traceElement.getMethodName());
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, so equal rules hash alike.
        return HashCodeUtils.accumulateHashCode(className.hashCode(),
                                                methodName.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // Two rules are equal when both names match, whatever instance they are.
        if (obj instanceof SkipClassMethodRule) {
            SkipClassMethodRule otherRule = (SkipClassMethodRule) obj;
            if (className.equals(otherRule.className) &&
                methodName.equals(otherRule.methodName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Unlike the other rules, this uses the fully qualified class name and its own brace
        // format.
        return String.format("{class=%s, fields={className=%s, methodName=%s}}",
            getClass().getName(), className, methodName);
    }

}
