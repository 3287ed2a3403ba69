package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/* select only if the passed instance matches the specified rule */
public class IsAppClassRule extends AbstractRule {

    private final Set<Pattern> appPackagePatterns = new HashSet<>();

    public IsAppClassRule(String appPackageRegex) {
        this(appPackageRegex, true);
    }

    /**
     * When isRegex is false the name is first turned into a regex by
     * CommonUtils.convertToPackageRegex. All patterns are matched case-insensitively.
     */
    public IsAppClassRule(String appPackage, boolean isRegex) {
        String regex = appPackage;
        if (! isRegex ) {
            regex = CommonUtils.convertToPackageRegex(appPackage);
        }
        // Only this constructor checks the regex; if validateAppDomainPackage returns false no
        // pattern is added, and the rule then selects nothing.
        if (CommonUtils.validateAppDomainPackage(regex)) {
            appPackagePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }
    }

    public IsAppClassRule(Set<String> appPackageRegexprs) {
        this(appPackageRegexprs, true);
    }

    /**
     * The set constructors compile every entry without that check, so a malformed regex throws
     * PatternSyntaxException here.
     */
    public IsAppClassRule(Set<String> appPackages, boolean isRegexBased) {
        for (String pkg : appPackages) {
            if (! isRegexBased) {
                pkg = CommonUtils.convertToPackageRegex(pkg);
            }
            
            appPackagePatterns.add(Pattern.compile(pkg, Pattern.CASE_INSENSITIVE));
        }
    }

    @Override
    public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status) {
        boolean passes = false;
        if (appPackagePatterns != null) {
            IndexAwareTraceElement traceElement = trace[currentElementIndex];
            // The package name must match a pattern in full. An empty pattern set always fails.
            for (Pattern appPackagePattern : appPackagePatterns) {
                if ( appPackagePattern.matcher(traceElement.getPackageName()).matches() ) {
                    passes = true;
                    break;
                }
            }
        }
        return passes;
    }

    @Override
    public String toString() {
        return CommonUtils.formatStringRep(this.getClass().getSimpleName()
                                           + ", appPackagePatterns:" + appPackagePatterns);
    }

}
