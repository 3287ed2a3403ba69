/*
 * Fail-fast rule that passes a trace element only when its source file name ends with a configured
 * extension, compared case-insensitively. The constructor turns the extension into an anchored
 * regex once. A null extension leaves the rule passing everything.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.regex.Pattern;

/**
 * Decides based on source file extension
 * If a source file name does not have any extension, it should be rejected by this rule.
 */
public class MatchesSourceFileExtRule extends AbstractFailFastRule {
    private final Pattern fileExtPattern;

    public MatchesSourceFileExtRule(String fileExt) {
        String regex = null;
        if (fileExt != null) {
            if (fileExt.startsWith(".")) {
                // ".java" becomes "\.java"; every dot in the input is escaped, not only the
                // leading one.
                regex = fileExt.replace(".", "\\.");
            } else {
                regex = "\\." + fileExt;
            }
            // The ".*" prefix combined with matches() means the name must end with the extension:
            // "Foo.JAVA" passes, "Foo.javax" fails.
            regex = ".*" + regex;
            fileExtPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } else {
            // With no pattern, doExecute skips the check and passes every element.
            fileExtPattern = null;
        }
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
        boolean passes = true;
        if (fileExtPattern != null) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            String fileName = traceElement.getFileName();
            if (fileName != null) {
                passes = fileExtPattern.matcher(traceElement.getFileName()).matches();
            } else {
                // An element with no file name cannot show an extension, so it fails.
                passes = false;
            }
        }
        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " + "fileExtPattern:" + fileExtPattern);
    }
}
