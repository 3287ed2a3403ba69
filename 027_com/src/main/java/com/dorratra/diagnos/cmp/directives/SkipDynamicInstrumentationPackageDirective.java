/*
 * Carries one exact package name. When applied, it passes the name to the filter builder as a
 * package skipped for dynamic instrumentation, through a different call from the one the
 * package-prefix directive uses.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackageName;

public final class SkipDynamicInstrumentationPackageDirective extends ADirective {

    private final IPackageName fPackageName;

    public SkipDynamicInstrumentationPackageDirective (final String source, final int lineNumber, final IPackageName packageName) {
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
        // This is not scoped to a flag, because the filter builder is used rather than a tracer
        // group.
        settings.getFilterBuilder().skipDynamicInstrumentationPackage( getPackageName());
    }
}
