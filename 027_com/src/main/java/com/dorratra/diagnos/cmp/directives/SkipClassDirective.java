package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Skips the specified class.
 *
 *
 */
public final class SkipClassDirective extends ADirective {

    /**
     * An exact class name, stored as given.
     */
    private final IClassName fClassName;


    public SkipClassDirective (final String source, final int lineNumber, final IClassName className) {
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
        // This uses the filter builder rather than a tracer group, so no flag is involved and no
        // source is recorded.
        settings.getFilterBuilder().skipClass( getClassName());
    }
}
