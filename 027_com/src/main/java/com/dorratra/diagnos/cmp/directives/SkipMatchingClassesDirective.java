/*
 * Stores a class glob pattern. When applied, it turns the pattern into a matcher under the builder
 * personality's class schema policy and adds that matcher to the filter's skipped classes.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGGlobClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;

public final class SkipMatchingClassesDirective extends ADirective {
    private final String fClassPattern;
    
    public SkipMatchingClassesDirective(String source, int lineNumber, String classPattern) {
        super(source, lineNumber);
        
        this.fClassPattern = classPattern;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // The matcher is built at apply time because the schema policy comes from the builder.
        DGGlobClassMatcher matcher = DGGlobClassMatcher.getInstance(fClassPattern, builder.getPersonality().getClassSchemaPolicy());
        builder.getFilterBuilder().skipMatchingClass(matcher);
    }
}
