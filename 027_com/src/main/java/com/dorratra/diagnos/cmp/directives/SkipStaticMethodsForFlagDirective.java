/*
 * Applies a skip rule to a flag's tracer group: applyToSettings looks up the group builder for the
 * stored flag name, tells it to leave out instrumentation in any method the static-method matcher
 * accepts, and then stamps that group with this directive's source text.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.StaticMethodMatcher;

public final class SkipStaticMethodsForFlagDirective extends ADirective {
    private FlagName fFlagName;

    public SkipStaticMethodsForFlagDirective(String source, int lineNumber, FlagName flagName) {
        super(source, lineNumber);
        fFlagName = flagName;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());

        flag.skipInstrumentationInMethod(new StaticMethodMatcher());
        flag.setSource(getSource());
    }
}
