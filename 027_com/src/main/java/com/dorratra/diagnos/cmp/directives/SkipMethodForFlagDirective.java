/*
 * Skips a named method for a single flag. Applying it fetches the tracer group builder for that
 * flag, adds a NamedMethodMatcher built from the method name as a skip rule, and stamps the group
 * with this directive's source. No class is named, so the matcher is not limited to one class.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.util.classfile.IMethodName;

public final class SkipMethodForFlagDirective extends ADirective {


    private final IMethodName fMethodName;


    private FlagName fFlagName;


    /**
     * In this constructor the flag comes before the method name, the reverse of the name-then-flag
     * order the other per-flag directives take.
     */
    public SkipMethodForFlagDirective (final String source, final int lineNumber, final FlagName flagName, final IMethodName methodName) {
        super (source, lineNumber);
        fFlagName = flagName;
        fMethodName = methodName;
    }


    private IMethodName getMethodName () {
        return fMethodName;
    }


    private FlagName getFlagName () {
        return fFlagName;
    }


    /**
     * This method is invoked to apply this directive to the settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {

        TracerGroupBuilder tgb = settings.getTracerGroupBuilder( getFlagName());
        tgb.skipInstrumentationInMethod( new NamedMethodMatcher( getMethodName()));
        // setSource runs after the skip rule is added, so the group's source ends up as this
        // directive's source.
        tgb.setSource( getSource());
    }
}
