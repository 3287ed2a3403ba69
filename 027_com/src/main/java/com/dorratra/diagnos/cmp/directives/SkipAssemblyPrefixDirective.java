package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IContainerPrefix;

/**
 * Directive skip assemblies with a prefix.
 *
 *
 */
public final class SkipAssemblyPrefixDirective extends ADirective {

    /**
     * A container prefix rather than a full name, stored as given.
     */
    private final IContainerPrefix fContainerPrefix;


    public SkipAssemblyPrefixDirective (final String source, final int lineNumber, final IContainerPrefix containerPrefix) {
        super (source, lineNumber);
        fContainerPrefix = containerPrefix;
    }


    private IContainerPrefix getContainerPrefix () {
        return fContainerPrefix;
    }


    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // This uses the filter builder, not a tracer group, so the skip has no flag and records no
        // source.
        settings.getFilterBuilder().skipContainerPrefix( getContainerPrefix());
    }
}
