/*
 * Holds a package prefix. When applied, it registers the prefix with the filter builder's
 * dynamic-instrumentation skip for package prefixes. No flag is chosen and no source is set.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackagePrefix;

public final class SkipDynamicInstrumentationPackagePrefixDirective extends ADirective {

    private final IPackagePrefix fPackagePrefix;

    public SkipDynamicInstrumentationPackagePrefixDirective (final String source, final int lineNumber, final IPackagePrefix packagePrefix) {
        super (source, lineNumber);
        fPackagePrefix = packagePrefix;
    }


    private IPackagePrefix getPackagePrefix () {
        return fPackagePrefix;
    }


    /**
     * This method is invoked to apply this particular directive to the settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // The prefix is passed through as an IPackagePrefix, and no "*" glob string is built from
        // it, unlike the namespace-prefix directive.
        settings.getFilterBuilder().skipDynamicInstrumentationPackagePrefix( getPackagePrefix());
    }
}
