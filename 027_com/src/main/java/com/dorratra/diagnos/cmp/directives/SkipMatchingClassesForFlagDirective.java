package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGGlobClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

/**
 * This directive does not instrument classes that match a pattern involving the wild card character.
 *
 *
 */
public final class SkipMatchingClassesForFlagDirective extends ADirective {

    /**
     * The raw pattern string is handed to a matcher only in applyToSettings.
     */
    private final String fClassPattern;

    private final FlagName fFlagName;

    /**
     * Constructs from class pattern and flag.
     */
    public SkipMatchingClassesForFlagDirective (final String source, final int lineNumber, final String classPattern, final FlagName flagName) {
        super (source, lineNumber);
        fClassPattern = classPattern;
        fFlagName = flagName;
    }

    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        TracerGroupBuilder tgb = settings.getTracerGroupBuilder( fFlagName);
        // The class schema policy comes from the settings' personality at apply time, so how the
        // pattern is read follows that personality rather than anything fixed at construction.
        tgb.skipInstrumentationInMatchingClasses(new DGGlobClassMatcher( fClassPattern, settings.getPersonality().getClassSchemaPolicy()));
        tgb.setSource( getSource());
    }
}
