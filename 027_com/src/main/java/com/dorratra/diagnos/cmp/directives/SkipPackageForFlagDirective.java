package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IPackageName;

/**
 * Skips one exact package for one flag; SkipPackagePrefixForFlagDirective is the prefix form.
 */
public final class SkipPackageForFlagDirective extends ADirective {

    private final IPackageName fPackageName;

    private final FlagName fFlagName;

    /**
     * Constructs from name of package and flag.
     */
    public SkipPackageForFlagDirective (final String source, final int lineNumber, final IPackageName packageName, final FlagName flagName) {
        super (source, lineNumber);
        fPackageName = packageName;
        fFlagName = flagName;
    }


    /**
     * Accessor.
     * @return  The package name that will be matched.
     */
    private IPackageName getPackageName () {
        return fPackageName;
    }


    /**
     * Accessor.
     * @return The name of the flag.
     */
    private FlagName getFlagName () {
        return fFlagName;
    }


    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder( getFlagName());
        // The skip goes into this flag's tracer group, not the filter builder that
        // SkipPackageDirective uses.
        tgb.skipInstrumentationInPackage( getPackageName());
        // Records this directive's source on the tracer group.
        tgb.setSource( getSource());
    }
}
