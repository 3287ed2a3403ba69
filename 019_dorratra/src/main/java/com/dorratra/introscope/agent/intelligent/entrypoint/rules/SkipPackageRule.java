/*
 * Fail-fast rule that rejects a frame when its package matches any of a set of patterns, all
 * compiled case-insensitively. Each expression is either used as a regex or, when flagged as
 * plain, turned into one by Utils.convertToPackageRegex; Utils.doesElementPackageMatch does the
 * matching against the frame.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rule responsible for filtering a set of packages to be filtered out
 *
 */
public class SkipPackageRule extends AbstractFailFastRule {
	/**
	 * Grows across constructors and later addPackages calls; Pattern does not override equals, so
	 * repeating an expression adds a separate entry.
	 */
	private Set<Pattern> packagePatterns = new HashSet<Pattern>();
	
	public SkipPackageRule(String packageNameExpr) {
		// The single-expression form treats its text as a regex.
		this(packageNameExpr, true);
	}
	
	public SkipPackageRule(String packageName, boolean isRegex) {
		String regex = packageName;
		if(!isRegex) {
			regex = Utils.convertToPackageRegex(packageName);
		}
		
		this.packagePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
	}
	
	public SkipPackageRule(Set<String> packageExprsToSkip) {
		this(packageExprsToSkip, true);
	}
	
	public SkipPackageRule(Set<String> packagesToSkip, boolean isRegexBased) {
		addPackages(packagesToSkip, isRegexBased);
	}
	
	/**
	 * Being final, it cannot be overridden, so the constructor's call always runs this code; it
	 * can also widen the set after construction, and an empty set adds nothing.
	 */
	public final void addPackages(Set<String> packagesToSkip, boolean isRegexBased) {
		for(String packageExpr : packagesToSkip) {
			String regex = packageExpr;
			if(!isRegexBased) {
				regex = Utils.convertToPackageRegex(packageExpr);
			}
			
			this.packagePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
		}
	}

	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		
		boolean passes = true;
		// The field is set at declaration, so an empty set reaches doesElementPackageMatch as is.
		if(packagePatterns != null) {
			IndexAwareTraceElement traceElement = trace[currentElementIndex];
			passes = !Utils.doesElementPackageMatch(traceElement, packagePatterns);
		}
		return passes;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName() + ", " + "packagePatterns:" + packagePatterns);
	}
}
