package com.ca.apm.parent.instrumentation.filter;

import com.ca.apm.parent.instrumentation.helper.ParentInstrumentationHelper;
import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Filter to filter out the trace elements based on class/package names. Multiple
 * class names along with regex is expected.
 * Elements whose class name matches none of the patterns are filtered out.
 *
 */
public class ClassFilter implements TraceElementFilter {

	private final Set<Pattern> packageFilters = new HashSet<Pattern>();
	
	/**
	 * Each entry is compiled as a regular expression as it stands, without package-name
	 * conversion; matching ignores case.
	 */
	public ClassFilter(Set<String> packageExprns) {
		init(packageExprns, true);
	}
	
	public ClassFilter(String commaSepratedPackagesList, String regex) {
		
		if (commaSepratedPackagesList != null && !commaSepratedPackagesList.isEmpty()) {
			// Entries are not trimmed, so spaces around commas stay part of each package
			// expression.
			String[] packages = commaSepratedPackagesList.split(","); 
			for (String pkg : packages) {
				pkg = ParentInstrumentationHelper.convertToPackageRegex(pkg);
				packageFilters.add(Pattern.compile(pkg, Pattern.CASE_INSENSITIVE));
			}
		}
		
		// The extra regex goes into the same pattern set as the converted package names and is
		// used unchanged.
		if (regex != null && !regex.isEmpty()) {
			packageFilters.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
		}
	}
	
	private void init(Set<String> packageExprns, boolean isRegexBased) {
		for (String packageExpr: packageExprns) {
			if (!isRegexBased) {
				packageExpr =  ParentInstrumentationHelper.convertToPackageRegex(packageExpr);
			}
			packageFilters.add(Pattern.compile(packageExpr, Pattern.CASE_INSENSITIVE));
		}
	}

	@Override
	public boolean doFilter(WrappedStackTraceElement traceElement) {
		
		String className = traceElement.getClassName(); 
		
		if (className == null) {
			return true; //Filter out if classname is null
		}
		
		// Returning true removes the element from the trace, so a class that matches no pattern is
		// dropped.
		if (ParentInstrumentationHelper.doesPackgeMatchesPatterns(className, packageFilters) == false) {
			return true;
		}

		return false; //Do not filter out
	}

}
