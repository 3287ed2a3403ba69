/*
 * Rejects stack frames whose class name matches any of a set of case-insensitive patterns and
 * accepts every other frame, including frames with no class name. Patterns are either raw regular
 * expressions, or a comma-separated package list that
 * ParentInstrumentationHelper.convertToPackageRegex turns into regexes, plus one optional extra
 * regex.
 */
package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.ParentInstrumentationHelper;
import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ClassFilter implements TraceElementFilter {
	 private final Set<Pattern> packageFilters = new HashSet<>();

	public ClassFilter(Set<String> packageExprns) {
		// Passing true compiles each string as given, without the package-to-regex conversion.
		init(packageExprns, true);
	}

	public ClassFilter(String commaSepratedPackagesList, String regex) {
		if (commaSepratedPackagesList != null
				&& !commaSepratedPackagesList.isEmpty()) {
			// Empty or null list and regex arguments add no pattern, which leaves a filter that
			// gets its verdict from an empty pattern set.
			for (String pkg : commaSepratedPackagesList.split(",")) {
				pkg = ParentInstrumentationHelper.convertToPackageRegex(pkg);
				packageFilters.add(Pattern.compile(pkg, Pattern.CASE_INSENSITIVE));
			}
		}
		if (regex != null && !regex.isEmpty()) {
			packageFilters.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
		}
	}

	private void init(Set<String> packageExprns, boolean isRegexBased) {
		for (String packageExpr : packageExprns) {
			if (!isRegexBased) {
				packageExpr = ParentInstrumentationHelper
						.convertToPackageRegex(packageExpr);
			}
			packageFilters.add(Pattern.compile(packageExpr,
					Pattern.CASE_INSENSITIVE));
		}
	}

	/**
	 *
	 * TraceElementFilter interface impl
	 */
	@Override
	public boolean doFilter(WrappedStackTraceElement traceElement) {
		String className = traceElement.getClassName();
		if (className == null) {
			return true;
		}
		// Returns true when no pattern matches and false on a match.
		if (!ParentInstrumentationHelper.doesPackgeMatchesPatterns(className, packageFilters)) {
			return true;
		}
		return false;
	}
}
