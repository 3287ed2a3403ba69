/*
 * Carries one package prefix from a directive line and, when applied, tells the settings builder's
 * filter not to skip that prefix. The prefix is trimmed at construction, and a null prefix stays
 * null.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.validate.ValidationException;

public class DoNotSkipPackagePrefixDirective extends ADirective {
    private final String fPackagePrefix;
    
    public DoNotSkipPackagePrefixDirective(String source, int lineNumber, String fPackagePrefix) {
        super(source, lineNumber);
        this.fPackagePrefix = fPackagePrefix == null ? null : fPackagePrefix.trim();
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
        builder.getFilterBuilder().doNotSkipPackagePrefix(fPackagePrefix);
    }
}
