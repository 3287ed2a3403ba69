package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * For one flag, skips the classes that the inherited-class matcher accepts for the given
 * superclass name.
 */
public final class SkipIfInheritedForFlagDirective extends ADirective {

    /** The name of the super class. */
    private final IClassName fSuperClassName;

    /** The flag name to which this directive applies */
    private final FlagName fFlagName;


    /**
     * Constructs from name of super class.
     */
    public SkipIfInheritedForFlagDirective (final String source, final int lineNumber, final IClassName name, final FlagName flagName) {
        super (source, lineNumber);
        fSuperClassName = name;
        fFlagName = flagName;
    }


    /**
     * Accessor.
     * @return  The name of the super class that will be matched.
     */
    private IClassName getSuperClassName () {
        return fSuperClassName;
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
        final TracerGroupBuilder tgb = settings.getTracerGroupBuilder( getFlagName());
        // A new matcher is built on each apply, from the superclass name given at construction.
        final IClassMatcher matcher = new DGInheritedClassMatcher( getSuperClassName());
        // This uses the same matching-classes entry point as the annotation and glob directives;
        // only the matcher differs.
        tgb.skipInstrumentationInMatchingClasses( matcher);
        // Records this directive's source on the flag's tracer group once the skip is added.
        tgb.setSource( getSource());
    }
}
