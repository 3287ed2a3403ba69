/*
 * Static helpers for the detection rules: deriving package and domain names from class names,
 * turning package names into regular expressions and matching packages against compiled patterns,
 * building signatures, hash codes and printable text for stack traces, and stripping a
 * slash-separated prefix from class names in trace elements.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class CommonUtils {
	
	/**
	 * Class names need more than this many dot-separated parts before a domain is recognized.
	 */
	private static final int MIN_DOMAIN_LEVEL = 2;

	public static String findPackage(String className) {
		// "com.acme.Foo" gives "com.acme"; a name without a dot gives EMPTY_PACKAGE.
		int index = className.lastIndexOf(Constants.PACKAGE_SEPARATOR);
		String packageName = index <= -1 ? Constants.EMPTY_PACKAGE : className
				.substring(0, index);
		return packageName;
	}
	
	public static boolean validatePackage(String packageNameRegex){
		// String.split drops trailing empty strings, so ".." yields no labels and fails, while
		// "com..acme" passes on its non-blank labels.
		String[] labels = packageNameRegex.split("\\.");
		int qualifiedLabels = 0;
		if(labels.length > 0){
			for (String label : labels) {
				if(label.trim().length() > 0){
					qualifiedLabels++;
				}
			}
		}
		return qualifiedLabels > 0;
	}
	
	public static boolean validateAppDomainPackage(String packageNameRegex){
		boolean status = false;
		if(validatePackage(packageNameRegex)) {
			String[] splits = packageNameRegex.split("\\.");
			// "com.acme.app" has three parts and passes; "com.acme" has two and fails.
			status = splits.length > MIN_DOMAIN_LEVEL;
		}
		return status;
	}
	
	public static String findApplicationDomain(IndexAwareTraceElement traceElement) {
		String className = traceElement.getClassName();
		String[] splits = className.split("\\.");
		// "com.acme.web.Ctl" gives "com.acme"; "acme.Ctl" gives DOMAIN_NOT_FOUND.
		if(splits.length > MIN_DOMAIN_LEVEL) {
			return splits[0] + "." + splits[1];
		}
		return Constants.DOMAIN_NOT_FOUND;
	}

	public static String convertToPackageRegex(String packageName) {
		// "com.acme" becomes com\.acme.* so the dots match literally and any suffix is allowed.
		return packageName.replace("." , "\\.") + ".*";
	}

	public static Set<String> convertToPackageRegexSet(Set<String> packages) {
		// LinkedHashSet keeps the input order and merges duplicate results.
		Set<String> regexSet = new LinkedHashSet<String>();
		for (String pkg : packages) {
			regexSet.add(convertToPackageRegex(pkg));
		}
		return regexSet;
	}

	public static boolean doesElementPackageMatch(
			IndexAwareTraceElement traceElement, Set<Pattern> pkgPatterns) {
		String pkg = traceElement.getPackageName();
		return doesPackgeMatchesPatterns(pkg, pkgPatterns);
	}

	public static boolean doesElementPackageMatch(
			StackTraceElement traceElement, Set<Pattern> pkgPatterns) {
		String pkg = findPackage(traceElement.getClassName());
		return doesPackgeMatchesPatterns(pkg, pkgPatterns);
	}

	private static boolean doesPackgeMatchesPatterns(String pkg, Set<Pattern> pkgPatterns) {
		boolean matches = false;
		for (Pattern packagePattern : pkgPatterns) {
			// matches() requires the whole package to match; an empty pattern set gives false.
			if (packagePattern.matcher(pkg).matches()) {
				matches = true;
				break;
			}
		}
		return matches;
	}
	
	public static String getFqMethodName(String fqClassName, String methodName){
		return fqClassName + "." + methodName;
	}
	
	public static String getTraceSignature(StackTraceElement[] trace){
		// Joins the last element's class and method with the array length, without separators; an
		// empty array throws ArrayIndexOutOfBoundsException.
		StackTraceElement lastElement = trace[trace.length - 1];
		return lastElement.getClassName()+lastElement.getMethodName()+trace.length;
	}
	
	public static int getTraceHashCode(StackTraceElement[] trace){
		StackTraceElement element = trace[trace.length - 1];
		int result = element.hashCode();
		// For length 5 this adds the hash codes at indexes 4 and 2 plus 5; int addition wraps on
		// overflow.
		element = trace[(trace.length / 2)];
		result += element.hashCode() + trace.length;
		return result;
	}
	
	public static String getStringRepresentationOfTrace(StackTraceElement[] traceElements) {
		StringBuilder buffer = new StringBuilder();
		for (StackTraceElement element : traceElements) {
			buffer.append(element.toString());
			buffer.append("\n");
		}
		return buffer.toString();
	}
	
	public static String getStringRepresentationOfTrace(IndexAwareTraceElement[] traceElements) {
		StringBuilder buffer = new StringBuilder();
		for (IndexAwareTraceElement element : traceElements) {
			buffer.append(element.getStackTraceElement().toString());
			buffer.append("\n");
		}
		return buffer.toString();
	}
	
	public static String formatStringRep(String representation) {
		return "{" + representation + "}";
	}

	public static StackTraceElement sanitizetraceElement(StackTraceElement element) {
		try {
			// "loader/com.acme.Foo" becomes "com.acme.Foo", keeping method, file and line; any
			// exception returns the element unchanged.
			if(element.getClassName().contains("/")){
				element = new StackTraceElement(element.getClassName().substring(element.getClassName().indexOf("/") + 1), element.getMethodName(), element.getFileName(), element.getLineNumber());
			}
		} catch (Exception ignore) {}
		return element;
	}
}
