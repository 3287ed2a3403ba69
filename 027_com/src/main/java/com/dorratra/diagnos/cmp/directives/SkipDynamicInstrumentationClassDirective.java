/*
 * Stores one class name. When applied, it registers the name with the filter builder's
 * dynamic-instrumentation skip for classes. No tracer group or flag takes part.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

public final class SkipDynamicInstrumentationClassDirective extends ADirective {

    private final IClassName fClassName;

    public SkipDynamicInstrumentationClassDirective (final String source, final int lineNumber, final IClassName className) {
        super (source, lineNumber);
        fClassName = className;
    }


    private IClassName getClassName () {
        return fClassName;
    }


    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // The class name goes to the builder directly, without being wrapped in a class matcher as
        // the per-flag class directives do.
        settings.getFilterBuilder().skipDynamicInstrumentationClass( getClassName());
    }
}
