package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackageName;

/**
 * Directive skips package
 *
 *
 */
public final class SkipPackageDirective extends ADirective {

    /**
     * An exact package name, stored as given.
     */
    private final IPackageName fPackageName;


    public SkipPackageDirective (final String source, final int lineNumber, final IPackageName packageName) {
        super (source, lineNumber);
        fPackageName = packageName;
    }


    private IPackageName getPackageName () {
        return fPackageName;
    }


    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // This uses the filter builder rather than a tracer group, so no flag is involved and no
        // source is recorded.
        settings.getFilterBuilder().skipPackage( getPackageName());
    }
}
