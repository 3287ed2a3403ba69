package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGAnnotationClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * This directive will not instrument classes carrying a given annotation for a given flag.
 *
 *
 */
public final class SkipAnnotatedForFlagDirective extends ADirective {

    /** The name of the annotation class. */
    private final IClassName fAnnotationName;

    /** The flag name to which this directive applies */
    private final FlagName fFlagName;


    /**
     * Constructs from name of annotation and flag.
     */
    public SkipAnnotatedForFlagDirective (final String source, final int lineNumber, final IClassName name, final FlagName flagName) {
        super (source, lineNumber);
        fAnnotationName = name;
        fFlagName = flagName;
    }


    /**
     * Accessor.
     * @return  The name of the annotation class that will be matched.
     */
    private IClassName getAnnotationName () {
        return fAnnotationName;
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
        // The tracer group for this flag is looked up, so the skip affects only this flag's
        // tracing and not the shared filter builder.
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder(getFlagName());
        // A new annotation matcher is built on each apply, from the annotation name given at
        // construction.
        IClassMatcher matcher = new DGAnnotationClassMatcher(getAnnotationName());
        tgb.skipInstrumentationInMatchingClasses( matcher);
        // This runs after the skip is added and records this directive's source on the flag's
        // tracer group.
        tgb.setSource(getSource());
    }
}
