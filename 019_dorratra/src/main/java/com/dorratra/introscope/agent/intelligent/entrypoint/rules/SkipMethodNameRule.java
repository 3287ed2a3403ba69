package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * It is responsible for checking if method name matches the regex pattern
 */
public class SkipMethodNameRule extends AbstractFailFastRule {
	private Set<Pattern> methodNamePatterns = new HashSet<Pattern>();
	
	/**
	 * Responsible for constructing with a set method name regex
	 * @param methodNameRegexps
	 */
	public SkipMethodNameRule(Set<String> methodNameRegexps) {
		// Each regex is compiled once, ignoring case. An invalid regex throws
		// PatternSyntaxException at construction.
		for(String regex : methodNameRegexps) {
			this.methodNamePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
		}
	}

	/**
	 * Responsible for constructing with a single method name regex
	 * @param methodNameRegex
	 */
	public SkipMethodNameRule(String methodNameRegex) {
		methodNamePatterns.add(Pattern.compile(methodNameRegex, Pattern.CASE_INSENSITIVE));
	}

	/**
	 * Returns true if none of the patterns match the current element's method name
	 */
	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		
		boolean passes = true;
		// With no patterns every frame passes.
		if(methodNamePatterns != null && methodNamePatterns.size() > 0) {
			IndexAwareTraceElement traceElement = trace[currentElementIndex];
			String methodName = traceElement.getMethodName();
			for(Pattern pattern : methodNamePatterns) {
				// A null method name never matches, so that frame passes. The first whole-name
				// match rejects the frame.
				if(methodName != null && pattern.matcher(methodName).matches()) {
					passes = false;
					break;
				}
			}
		}
		return passes;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName() + ", " + "methodNamePatterns:" + methodNamePatterns);
	}

}
