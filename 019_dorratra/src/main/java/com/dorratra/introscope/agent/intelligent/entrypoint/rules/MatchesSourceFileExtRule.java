/*
 * Fail-fast rule that keeps only frames whose source file name ends with a given extension,
 * compared case-insensitively.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

import java.util.regex.Pattern;

public class MatchesSourceFileExtRule extends AbstractFailFastRule {

	private Pattern fileExtPattern;
	
	public MatchesSourceFileExtRule(String fileExt) {
		// Both "java" and ".java" become the whole-name regex ".*\.java"; every dot in a
		// leading-dot extension is escaped, so ".tar.gz" becomes "\.tar\.gz".
		String regex = null;
		if(fileExt != null) {
			if(fileExt.startsWith(".")) {
				regex = fileExt.replace(".", "\\.");
			} else {
				regex = "\\." + fileExt;
			}
			
			regex = ".*" + regex;
			fileExtPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		}
	}

	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		
		boolean passes = true;
		// A null extension leaves the pattern null, so every frame passes.
		if(fileExtPattern != null) {
			IndexAwareTraceElement traceElement = trace[currentElementIndex];
			String fileName = traceElement.getFileName();
			
			if(fileName != null) {
				// matches() needs the whole name to fit, so "Foo.java" passes for "java" but
				// "Foo.javax" does not.
				passes = fileExtPattern.matcher(traceElement.getFileName()).matches();
			} else {
				// if session requires source file extension matching, 
				//     and if fileName is null then throw this frame away
				passes = false;
			}
		}
		return passes;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName() + ", " + "fileExtPattern:" + fileExtPattern);
	}
}
