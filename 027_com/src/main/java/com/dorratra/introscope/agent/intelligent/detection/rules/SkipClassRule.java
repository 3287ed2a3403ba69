/*
 * Fail-fast rule that rejects an element whose full class name matches one case-insensitive regex.
 * A deprecated helper separately judges anonymous inner classes from a StackTraceElement. That
 * helper ignores its parameters map, and doExecute does not call it.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.Map;
import java.util.regex.Pattern;

public class SkipClassRule extends AbstractFailFastRule {

    private final Pattern classNamePattern;

    public SkipClassRule(String classNameRegex) {
        // Compiled once here and applied to each element in doExecute.
        this.classNamePattern = Pattern.compile(classNameRegex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns false only when the text after the first '$' is all digits. "Outer$1" fails,
     * "Outer$Inner" passes, and "Outer$1$2" passes because "1$2" is not all digits.
     */
    @Deprecated
    public boolean apply(StackTraceElement element,
                                              Map<String, String> parameters) {
        boolean noAnnoyInnerClass = true;
        String className = element.getClassName();
        if (className.contains("$")) {
            // it's an inner class
            String innerClassName = className.substring(className.indexOf("$") + 1);
            // skip it if it is anonymous inner class
            noAnnoyInnerClass = !innerClassName.matches("\\d+");
        }
        return noAnnoyInnerClass;
    }

    @Override
    public boolean doExecute(int currentElementIndex,
                             IndexAwareTraceElement[] trace,
                             ExecutionStatus status) {
        boolean passes = true;
        // matches() covers the whole name. The regex ".*Foo" rejects "com.x.Foo" but not
        // "com.x.FooBar".
        if (classNamePattern != null) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            passes = !classNamePattern.matcher(traceElement.getClassName()).matches();
        }
        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " +
                                                                           "classNamePattern:" + classNamePattern);
    }

}
