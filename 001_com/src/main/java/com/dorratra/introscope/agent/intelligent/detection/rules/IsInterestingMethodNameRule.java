package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Selects only elements whose method name fully matches one of the case-insensitive patterns. With
 * no patterns, nothing is selected.
 */
public class IsInterestingMethodNameRule extends AbstractRule {

    private final Set<Pattern> methodNamePatterns = new HashSet<>();

    public IsInterestingMethodNameRule(Set<String> methodNameRegexps) {
        for (String regex : methodNameRegexps) {
            methodNamePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }
    }

    public IsInterestingMethodNameRule(String methodNameRegex) {
        methodNamePatterns.add(Pattern.compile(methodNameRegex, Pattern.CASE_INSENSITIVE));
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        boolean passes = false;
        if (methodNamePatterns != null && methodNamePatterns.size() > 0) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            String methodName = traceElement.getMethodName();
            for (Pattern pattern : methodNamePatterns) {
                // matches() needs the whole name to match, so a prefix such as get must be written
                // get.* to select getters.
                if ( pattern.matcher(methodName).matches() ) {
                    passes = true;
                    break;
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
