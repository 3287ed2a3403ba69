/*
 * Keeps a container prefix taken at construction. When applied to the compiler settings, it hands
 * the prefix to the filter builder as a dynamic-instrumentation skip. The prefix form has its own
 * builder call, apart from the exact-name container variant.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IContainerPrefix;

public final class SkipDynamicInstrumentationAssemblyPrefixDirective extends ADirective {

    private final IContainerPrefix fContainerPrefix;

    public SkipDynamicInstrumentationAssemblyPrefixDirective (final String source, final int lineNumber, final IContainerPrefix containerPrefix) {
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
        // Like the other filter-builder directives, this one records no source on the settings.
        settings.getFilterBuilder().skipDynamicInstrumentationContainerPrefix( getContainerPrefix());
    }
}
