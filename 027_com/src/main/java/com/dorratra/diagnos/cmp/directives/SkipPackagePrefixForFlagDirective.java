package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * This directive does not instrument classes in a package for a given flag.
 *
 *
 */
public final class SkipPackagePrefixForFlagDirective extends ADirective {

    /**
     * The prefix and flag are stored from the constructor with no check.
     */
    private final IPackagePrefix fPackagePrefix;

    private final FlagName fFlagName;

    /**
     * Constructs from package prefix and flag.
     */
    public SkipPackagePrefixForFlagDirective (final String source, final int lineNumber, final IPackagePrefix packagePrefix, final FlagName flagName) {
        super (source, lineNumber);
        fPackagePrefix = packagePrefix;
        fFlagName = flagName;
    }


    /**
     * Accessor.
     * @return  The package prefix that will be matched.
     */
    private IPackagePrefix getPackagePrefix () {
        return fPackagePrefix;
    }


    /**
     * Accessor.
     * @return Returns the flag name to which to apply this directive.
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
        // The prefix skip is registered in this flag's tracer group, whereas
        // SkipPackagePrefixDirective uses the filter builder.
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder(getFlagName());
        tgb.skipInstrumentationInPackagePrefix( getPackagePrefix());
        // Tags the tracer group with this directive's source after the skip is added.
        tgb.setSource( getSource());
    }
}
