package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.GlobMethodMatcher;

/**
 * This directive does not instrument methods that match a pattern involving the wild card character.
 *
 *
 */
public final class SkipMatchingMethodsForFlagDirective extends ADirective {

    /**
     * The raw pattern string is handed to a matcher only when the directive is applied.
     */
    private final String fMethodPattern;

    private final FlagName fFlagName;

    /**
     * Constructs from method pattern and flag.
     */
    public SkipMatchingMethodsForFlagDirective (final String source, final int lineNumber, final String methodPattern, final FlagName flagName) {
        super (source, lineNumber);
        fMethodPattern = methodPattern;
        fFlagName = flagName;
    }

    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder(fFlagName);
        // Unlike the class glob directive, the method glob matcher gets only the pattern and no
        // class schema policy.
        tgb.skipInstrumentationInMethod( new GlobMethodMatcher(fMethodPattern));
        // Tags the flag's tracer group with this directive's source.
        tgb.setSource( getSource());
    }
}
