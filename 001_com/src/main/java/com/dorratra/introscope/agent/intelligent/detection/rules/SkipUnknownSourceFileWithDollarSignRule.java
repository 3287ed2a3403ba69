package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.regex.Pattern;

/* Select only if the passed instance has the specified extension,
   or has an unknown source and a class name without '$' */
public class SkipUnknownSourceFileWithDollarSignRule extends AbstractFailFastRule {

    private final Pattern fileExtPattern;
    
    public SkipUnknownSourceFileWithDollarSignRule(String fileExt) {
        String regex = null;
        if (fileExt != null) {
            // The extension is built the same way as in MatchesSourceFileExtRule. A null extension
            // makes every element pass.
            regex = (fileExt.startsWith(".")) ? fileExt.replace(".", "\\.") : "\\." + fileExt;
            regex = ".*" + regex;
            this.fileExtPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } else {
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
            String className = traceElement.getClassName();
            if (fileName != null) {
                final boolean matches = fileExtPattern.matcher(traceElement.getFileName()).matches();
                if (matches) {
                    passes = true;
                } else {
                    // A file name without the extension still passes if it contains "unknown
                    // source" in any case and the class name is non-null without '$'. With Unknown
                    // Source, class Foo passes and Foo$1 fails.
                    passes = ( fileName.toLowerCase().contains("unknown source")
                               && (className != null && (! className.contains("$")))
                             );
                }
            } else {
                // An element without a file name fails.
                passes = false;
            }
            
        }

        return passes ;
    }

}
