/*
 * Selects a trace element when its method name fully matches at least one of the case-insensitive
 * regexes given at construction. Each constructor compiles its regexes once into a shared set.
 * doExecute reads only the element at the given array position and stops at the first matching
 * pattern.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Selects the element if method name matches.
 */
public class IsInterestingMethodNameRule extends AbstractRule {
    /**
     * Holds compiled patterns, which compare by identity, so two equal regex strings still give
     * two entries.
     */
    private final Set<Pattern> methodNamePatterns = new HashSet<Pattern>();

    public IsInterestingMethodNameRule(Set<String> methodNameRegexps) {
        for (String regex: methodNameRegexps) {
            // With CASE_INSENSITIVE, a regex "get.*" also matches "GetValue".
            methodNamePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }
    }

    public IsInterestingMethodNameRule(String methodNameRegex) {
        methodNamePatterns.add(Pattern.compile(methodNameRegex, Pattern.CASE_INSENSITIVE));
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        boolean passes = false;
        // An empty pattern set selects nothing, so the result stays false.
        if (methodNamePatterns != null && methodNamePatterns.size() > 0) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            String methodName = traceElement.getMethodName();
            for (Pattern pattern: methodNamePatterns) {
                 // matches() needs the whole name to fit, so "get" does not select "getValue".
                 if (pattern.matcher(methodName).matches()) {
                     passes = true;
                     break;
                 }
            }
        }
        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " +
                                                        "methodNamePatterns:" + methodNamePatterns);
    }
}
