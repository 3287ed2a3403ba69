package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.Map;
import java.util.regex.Pattern;

/* select only if the passed instance does NOT match the specified rule */
public class SkipClassRule extends AbstractFailFastRule {

    private final Pattern classNamePattern;

    public SkipClassRule(String classNameRegex) {
        // Pattern.compile never returns null, so the null check in doExecute always runs the
        // match. A null regex throws in this constructor.
        this.classNamePattern = Pattern.compile(classNameRegex, Pattern.CASE_INSENSITIVE);
    }

    /* passes unless the class is an anonymous inner class (numeric name after '$') */
    @Deprecated
    public boolean apply(StackTraceElement element, Map<String, String> parameters) {
        boolean noAnnoyInnerClass = true;
        String className = element.getClassName();
        // Only the text after the first '$' is tested. Outer$1 fails, but Outer$1$Inner passes
        // because 1$Inner is not all digits.
        if (className.contains("$")) {
            String innerClassName = className.substring(className.indexOf("$") + 1);
            noAnnoyInnerClass = ! innerClassName.matches("\\d+");
        }
        return noAnnoyInnerClass;
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        boolean passes = true;
        if (classNamePattern != null) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            // A case-insensitive full match of the class name rejects the element.
            passes = ! ( classNamePattern.matcher(traceElement.getClassName()).matches() );
        }
               
        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", classNamePattern:" + this.classNamePattern);
    }

}
