/*
 * Static helpers used by entry-point detection. They derive a package from a class name, check and
 * build package regexes, and match a trace element's package against compiled patterns. They also
 * turn stack traces into signatures, hash codes and printable text. Both doesElementPackageMatch
 * overloads reduce the element to a package string and share doesPackgeMatchesPatterns. Nothing
 * here holds state, so the helpers can be called in any order.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.common;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.WrappedStackTrace;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Segment count a package name must exceed: "com.example" (2 segments) fails, while
     * "com.example.app" (3 segments) passes.
     */
    private static final int MIN_DOMAIN_LEVEL = 2; // minimum number of domain levels here
                                                   // example: com.example etc.

    public static String findPackage(String className) {
        // Cuts at the last dot, so "a.b.Outer$Inner" yields "a.b"; a name with no dot yields an
        // empty package.
        int index = className.lastIndexOf(".");
        String packageName = (index > -1) ? className.substring(0, index) : "";
        return packageName;
    }

    public static boolean validatePackage(String packageNameRegex) {
        // Only labels with non-blank text count. "." splits to no labels and "" to one blank
        // label, so both return false, while " .x" passes through "x".
        String[] labels = packageNameRegex.split("\\.");
        int qualifiedLabels = 0;
        if (labels.length > 0) {
            for (String label : labels) {
                if (!label.trim().isEmpty()) {
                    qualifiedLabels++;
                }
            }
        }
        if (qualifiedLabels > 0) {
            return true;
        }
        return false;
    }

    public static boolean validateAppDomainPackage(String packageNameRegex) {
        boolean status = false;
        if (validatePackage(packageNameRegex)) {
            // Splits again without trimming, so blank labels count toward the depth here: " .a.b"
            // gives 3 segments and passes.
            String[] splits = packageNameRegex.split("\\.");
            status = (splits.length > MIN_DOMAIN_LEVEL);
        }
        return status;
    }

    public static String findApplicationDomain(IndexAwareTraceElement traceElement) {
        String className = traceElement.getClassName();
        String[] splits = className.split("\\.");
        // Only the first two segments form the domain: "com.example.web.Foo" gives "com.example",
        // while "com.Foo" has just 2 segments and gives "".
        if (splits.length > MIN_DOMAIN_LEVEL) {
            return splits[0] + "." + splits[1];
        }
        return "";
    }

    public static String convertToPackageRegex(String packageName) {
        // Escapes each dot and appends ".*" so the pattern covers the package and anything after
        // it: "com.ca" becomes "com\.ca.*".
        return packageName.replace(".", "\\.") + ".*";
    }

    public static Set<String> convertToPackageRegexSet(Set<String> packages) {
        // LinkedHashSet keeps the input order, and inputs that convert to the same regex collapse
        // into one entry.
        Set<String> regexSet = new LinkedHashSet<String>();
        for (String pkg : packages) {
            regexSet.add(convertToPackageRegex(pkg));
        }
        return regexSet;
    }

    public static boolean doesElementPackageMatch(IndexAwareTraceElement traceElement, Set<Pattern> pkgPatterns) {
        String pkg = traceElement.getPackageName();
        return doesPackgeMatchesPatterns(pkg, pkgPatterns);

    }

    public static boolean doesElementPackageMatch(StackTraceElement traceElement, Set<Pattern> pkgPatterns) {
        String pkg = findPackage(traceElement.getClassName());
        return doesPackgeMatchesPatterns(pkg, pkgPatterns);
    }

    private static boolean doesPackgeMatchesPatterns(String pkg, Set<Pattern> pkgPatterns) {
        boolean matches = false;
        // matches() needs the whole package text to fit a pattern. The first hit ends the loop,
        // and an empty pattern set gives false.
        for (Pattern packagePattern : pkgPatterns) {
            if (packagePattern.matcher(pkg).matches()) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    public static String getFqMethodName(String fqClassName, String methodName) {
        return fqClassName + "." + methodName;
    }

    public static String getTraceSignature(StackTraceElement[] trace) {
        // Needs a non-empty array. For class "a.Main", method "run" and 12 frames, the signature
        // is "a.Mainrun12", with no separators.
        StackTraceElement lastElement = trace[trace.length - 1];
        return lastElement.getClassName() + lastElement.getMethodName() + trace.length;
    }

    public static int getTraceHashCode(StackTraceElement trace[]) {
        StackTraceElement element = trace[trace.length - 1];
        int result = element.hashCode();

        // Adds the middle frame's hash and the length to the last frame's hash. For 7 frames that
        // is frames 6 and 3 plus 7; a single frame is counted twice.
        element = trace[trace.length / 2];
        result += element.hashCode() + trace.length;
        return result;
    }

    public static String getStringRepresentationOfTrace(WrappedStackTrace trace) {
        // The frame text comes from the StackTraceElement[] overload below.
        return String.format("Type: %s, Invocation Id: %s, Stack Trace: \n%s", trace.findAndGetType(),
                trace.getInvocationId(), getStringRepresentationOfTrace(trace.getTrace()));
    }

    public static String getStringRepresentationOfTrace(StackTraceElement[] traceElements) {
        StringBuffer buffer = new StringBuffer();

        // Each frame ends with a newline, so an empty array yields an empty string.
        for (StackTraceElement element : traceElements) {
            buffer.append(element.toString());
            buffer.append("\n");
        }
        return buffer.toString();
    }

    public static String getStringRepresentationOfTrace(IndexAwareTraceElement[] traceElements) {
        StringBuffer buffer = new StringBuffer();

        for (IndexAwareTraceElement element : traceElements) {
            buffer.append(element.getStackTraceElement().toString());
            buffer.append("\n");
        }
        return buffer.toString();

    }

    public static String formatStringRep(String representation) {
        return "{" + representation + "}";
    }

}
