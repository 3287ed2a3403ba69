package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IContainerPrefix;

/**
 * This directive does not instrument assemblies with a given prefix for a given flag.
 *
 *
 */
public final class SkipAssemblyPrefixForFlagDirective extends ADirective {

    /**
     * The prefix and flag are stored from the constructor with no check.
     */
    private final IContainerPrefix fContainerPrefix;

    private final FlagName fFlagName;

    /**
     * Constructs from container prefix and flag.
     */
    public SkipAssemblyPrefixForFlagDirective (final String source, final int lineNumber, final IContainerPrefix containerPrefix, final FlagName flagName) {
        super (source, lineNumber);
        fContainerPrefix = containerPrefix;
        fFlagName = flagName;
    }


    /**
     * Accessor.
     * @return  The assembly prefix that will be matched.
     */
    private IContainerPrefix getContainerPrefix () {
        return fContainerPrefix;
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
        // This is the per-flag variant: the prefix skip goes to this flag's tracer group instead
        // of the filter builder that SkipAssemblyPrefixDirective uses.
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder(getFlagName());
        tgb.skipInstrumentationInContainerPrefix( getContainerPrefix());
        // Tags the tracer group with this directive's source after the skip is registered.
        tgb.setSource( getSource());
    }
}
