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
public class IsInterestingMethodNameRule extends AbstractRule {
	private Set<Pattern> methodNamePatterns = new HashSet<Pattern>();

	/**
	 * Responsible for constructing with a set method name regex
	 * @param methodNameRegexps
	 */
	public IsInterestingMethodNameRule(Set<String> methodNameRegexps) {
		for (String regex : methodNameRegexps) {
			// Each regex is compiled once, ignoring case. An invalid regex throws
			// PatternSyntaxException here, not while rules run.
			this.methodNamePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
		}
	}

	/**
	 * Responsible for constructing with a single method name regex
	 * @param methodNameRegex
	 */
	public IsInterestingMethodNameRule(String methodNameRegex) {
		methodNamePatterns.add(Pattern.compile(methodNameRegex, Pattern.CASE_INSENSITIVE));
	}

	/**
	 * Returns true if any of the patterns match the current element's method name
	 */
	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		
		// Stays false unless a pattern matches, so a rule with no patterns never passes a frame.
		boolean passes = false;
		if(methodNamePatterns != null && methodNamePatterns.size() > 0) {
			IndexAwareTraceElement traceElement = trace[currentElementIndex];
			String methodName = traceElement.getMethodName();
			for(Pattern pattern : methodNamePatterns) {
				// matches() needs the whole method name to match, not a substring.
				if(pattern.matcher(methodName).matches()) {
					passes = true;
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
