package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IContainerName;

/**
 * This directive will not instrument the specified assembly for a given flag.
 *
 *
 */
public final class SkipAssemblyForFlagDirective extends ADirective {

    /**
     * Both fields come straight from the constructor with no check and are passed on as they are.
     */
    private final IContainerName fContainerName;

    private final FlagName fFlagName;


    /**
     * Constructs from name of Assembly/container and flag.
     */
    public SkipAssemblyForFlagDirective (final String source, final int lineNumber, final IContainerName containerName, final FlagName flagName) {
        super (source, lineNumber);
        fContainerName = containerName;
        fFlagName = flagName;
    }


    /**
     * Accessor.
     * @return  The name of the assembly/container that will be matched.
     */
    private IContainerName getContainerName () {
        return fContainerName;
    }


    /**
     * Accessor.
     * @return Returns the flag name to which to apply this directive.
     */
    private FlagName getFlagName () {
        return fFlagName;
    }


    /**
     * This method is invoked to apply this particular directive to the settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // The skip goes into this flag's tracer group, not the filter builder that
        // SkipAssemblyDirective uses.
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder( getFlagName());
        tgb.skipInstrumentationInContainer( getContainerName());
        // Records this directive's source on the tracer group once the skip is registered.
        tgb.setSource( getSource());
    }
}
