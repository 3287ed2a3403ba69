package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/* select only if the passed instance does NOT match the specified rule */
public class SkipPackageRule extends AbstractFailFastRule {

    private final Set<Pattern> packagePatterns = new HashSet<>();
    
    public SkipPackageRule(String packageNameExpr) {
        this(packageNameExpr, true);
    }

    /**
     * Non-regex names go through convertToPackageRegex. Unlike IsAppClassRule, the result is
     * compiled without a validateAppDomainPackage check.
     */
    public SkipPackageRule(String packageName, boolean isRegex) {
        String regex = packageName;
        if (! isRegex) {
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
     * This is final because the constructor calls it, so a subclass override cannot run before the
     * subclass is initialised. It can also be called later to add more packages. Pattern uses
     * identity equality, so a repeated expression is stored again.
     */
    public final void addPackages(Set<String> packagesToSkip, boolean isRegexBased) {
        for (String packageExpr : packagesToSkip) {
            if (! isRegexBased) {
                packageExpr = CommonUtils.convertToPackageRegex(packageExpr);
            }
            packagePatterns.add(Pattern.compile(packageExpr, Pattern.CASE_INSENSITIVE));
        }
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        boolean passes = true;
        if (packagePatterns != null) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            // The element is rejected when CommonUtils.doesElementPackageMatch reports a match
            // against any pattern.
            passes = ! ( CommonUtils.doesElementPackageMatch(traceElement, packagePatterns) );
        }
        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", packagePatterns:" + packagePatterns);
    }

}
