/*
 * Fail-fast rule that rejects a trace element whose package matches any of a set of
 * case-insensitive patterns. Patterns come either as regexes or as plain package names, which
 * CommonUtils converts into regexes before compiling. The single- and set-based constructors feed
 * one shared pattern set, and addPackages can add more later. The match itself is made by
 * CommonUtils.doesElementPackageMatch.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Skips the element if package name matches.
 */
public class SkipPackageRule  extends AbstractFailFastRule {
    /**
     * Grows through constructors and addPackages. Patterns compare by identity, so repeated
     * expressions are stored again.
     */
    private final Set<Pattern> packagePatterns = new HashSet<Pattern>();

    /**
     * Package name expr is a regex.
     * @param packageNameExpr The regex.
     */
    public SkipPackageRule(String packageNameExpr) {
        // A lone expression is treated as a regex by default.
        this(packageNameExpr, true);
    }

    public SkipPackageRule(String packageName, boolean isRegex) {
        String regex = packageName;
        if (!isRegex) {
            // Only plain package names pass through the conversion; a regex is compiled as given.
            regex = CommonUtils.convertToPackageRegex(packageName);
        }
        packagePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
    }

    public SkipPackageRule(Set<String> packageExprsToSkip) {
        this(packageExprsToSkip, true);
    }

    public SkipPackageRule(Set<String> packagesToSkip, boolean isRegexBased) {
        addPackages(packagesToSkip, isRegexBased);
    }

    /**
     * Declared final so a subclass cannot override it while the constructor calls it. Each call
     * adds to the patterns already held.
     */
    public final void addPackages(Set<String> packagesToSkip, boolean isRegexBased) {
        for (String packageExpr: packagesToSkip) {
            if (!isRegexBased) packageExpr = CommonUtils.convertToPackageRegex(packageExpr);
            packagePatterns.add(Pattern.compile(packageExpr, Pattern.CASE_INSENSITIVE));
        }
    }

    @Override
    public boolean doExecute(int currentElementIndex,
                              IndexAwareTraceElement[] trace,
                              ExecutionStatus status) {
        boolean passes = true;
        if (packagePatterns != null) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            // The element fails when CommonUtils reports that its package matches any held
            // pattern.
            passes = !CommonUtils.doesElementPackageMatch(traceElement, packagePatterns);
        }
        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(getClass().getSimpleName() + ", " +
                                                                           "packagePatterns:" + packagePatterns);
    }
}
