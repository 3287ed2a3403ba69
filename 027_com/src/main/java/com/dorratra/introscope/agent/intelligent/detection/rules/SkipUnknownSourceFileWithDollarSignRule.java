/*
 * Fail-fast rule that passes an element whose file name ends with a configured extension. It also
 * passes an element whose file name contains "unknown source" when the class name has no '$'. The
 * extension becomes an anchored case-insensitive regex, built the same way as for the
 * source-extension rule.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.regex.Pattern;

public class SkipUnknownSourceFileWithDollarSignRule extends AbstractFailFastRule {
    private final Pattern fileExtPattern;

    public SkipUnknownSourceFileWithDollarSignRule(String fileExt) {
        String regex = null;
        if (fileExt != null) {
            if (fileExt.startsWith(".")) {
                regex = fileExt.replace(".", "\\.");
            } else {
                regex = "\\." + fileExt;
            }
            regex = ".*" + regex;
            fileExtPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } else {
            // With no extension, doExecute passes every element.
            fileExtPattern = null;
        }
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        boolean passes = true;
        if (fileExtPattern != null) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            String fileName = traceElement.getFileName();
            String className = traceElement.getClassName();
            // With ".java", "Foo.java" passes whatever the class is. "Unknown Source" passes for
            // class "a.B" but fails for "a.B$1" or a null class name.
            if (fileName != null) {
                // passes on a matching extension, or on an unknown source whose class name has no '$'
                passes = fileExtPattern.matcher(traceElement.getFileName()).matches() ? true :
                                fileName.toLowerCase().contains("unknown source") && className != null && !className.contains("$")? true: false;
            } else {
                // An element with no file name fails.
                passes = false;
            }
        }
        return passes;
    }
}
