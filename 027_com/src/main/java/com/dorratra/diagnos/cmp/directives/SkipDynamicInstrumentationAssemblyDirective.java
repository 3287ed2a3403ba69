/*
 * Holds one container name. When applied, it passes that name to the filter builder's
 * skipDynamicInstrumentationContainer, which is a separate call from the plain skipContainer used
 * by the assembly-skip directive.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IContainerName;

public final class SkipDynamicInstrumentationAssemblyDirective extends ADirective {

    private final IContainerName fContainerName;

    public SkipDynamicInstrumentationAssemblyDirective (final String source, final int lineNumber, final IContainerName containerName) {
        super (source, lineNumber);
        fContainerName = containerName;
    }

    private IContainerName getContainerName () {
        return fContainerName;
    }

    /**
     * This method is invoked to apply this particular directive
     * to the given settings.
     */
    @Override
    protected void applyToSettings (final CompilerSettingsBuilder settings) {
        // The name is passed just as it was given at construction, with no matcher built around it
        // and no flag involved.
        settings.getFilterBuilder().skipDynamicInstrumentationContainer( getContainerName());
    }
}
