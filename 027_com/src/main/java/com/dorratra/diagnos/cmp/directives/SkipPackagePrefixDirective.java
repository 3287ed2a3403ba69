package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * Directive skip package prefixes.
 *
 *
 */
public final class SkipPackagePrefixDirective extends ADirective {

    /**
     * A prefix rather than an exact package name, stored as given.
     */
    private final IPackagePrefix fPackagePrefix;


    public SkipPackagePrefixDirective (final String source, final int lineNumber, final IPackagePrefix packagePrefix) {
        super (source, lineNumber);
        fPackagePrefix = packagePrefix;
    }


    private IPackagePrefix getPackagePrefix () {
        return fPackagePrefix;
    }


    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // This applies through the filter builder, so the skip carries no flag and no source.
        settings.getFilterBuilder().skipPackagePrefix( getPackagePrefix());
    }
}
