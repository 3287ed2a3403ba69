package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.regex.Pattern;

/* Select only if the passed instance has the specified extension */
public class MatchesSourceFileExtRule extends AbstractFailFastRule {

    private final Pattern fileExtPattern;

    public MatchesSourceFileExtRule(String fileExt) {
        String regex = null;
        if (fileExt != null) {
            // Every dot in a leading-dot extension is escaped; otherwise an escaped dot is
            // prepended. Both java and .java yield .*\.java.
            regex = (fileExt.startsWith(".")) ? fileExt.replace(".", "\\.") : "\\." + fileExt;
            regex = ".*" + regex;
            this.fileExtPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } else {
            // A null extension disables the rule, so every element passes.
            this.fileExtPattern = null;
        }
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        boolean passes = true;
        if (fileExtPattern != null) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            String fileName = traceElement.getFileName();
            if (fileName != null) {
                passes = fileExtPattern.matcher(traceElement.getFileName()).matches();
            } else {
                // When a pattern is set, an element without a file name fails.
                passes = false;
            }

        }

        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", fileExtPattern:" + this.fileExtPattern);
    }

}
