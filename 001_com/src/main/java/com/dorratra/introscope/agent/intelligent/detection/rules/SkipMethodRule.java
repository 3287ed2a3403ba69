package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/* select only if the passed instance does NOT match the specified rule */
public class SkipMethodRule extends AbstractFailFastRule {

    private final Set<Pattern> methodNamePatterns = new HashSet<>();

    public SkipMethodRule(Set<String> methodNameRegexps) {
        for (String regex : methodNameRegexps) {
            methodNamePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }
    }

    public SkipMethodRule(String methodNameRegex) {
        this.methodNamePatterns.add(Pattern.compile(methodNameRegex, Pattern.CASE_INSENSITIVE));
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        boolean passes = true;

        // With no patterns, every element passes.
        if (methodNamePatterns != null && methodNamePatterns.size() > 0) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            String methodName = traceElement.getMethodName();
            for (Pattern pattern : methodNamePatterns) {
                // A null method name is never matched, so that element passes.
                if (methodName != null) {
                    if ( pattern.matcher(methodName).matches() ) {
                        passes = false;
                        break;
                    }
                }
            }
        }

        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", methodNamePatterns:" + methodNamePatterns);
    }

}
