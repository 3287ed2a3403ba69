package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Skips one named class, but only within the tracer group of the given flag.
 */
public final class SkipClassForFlagDirective extends ADirective {

    private final IClassName fClassName;

    private final FlagName fFlagName;


    /**
     * Constructs from name of class.
     */
    public SkipClassForFlagDirective (final String source, final int lineNumber, final IClassName name, final FlagName flagName) {
        super (source, lineNumber);
        fClassName = name;
        fFlagName = flagName;
    }


    /**
     * Accessor.
     * @return  The name of the class that will be matched.
     */
    private IClassName getClassName () {
        return fClassName;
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
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder( getFlagName());
        // The lookup and source tagging match the other per-flag directives; only this skip call
        // differs.
        tgb.skipInstrumentationInClass( getClassName());
        // Records this directive's source on the flag's tracer group.
        tgb.setSource( getSource());
    }
}
