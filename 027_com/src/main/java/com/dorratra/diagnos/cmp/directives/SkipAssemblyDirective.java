/*
 * Records a skip rule for an assembly, named by its container name. The rule goes into the
 * compiler settings' filter builder, not into a per-flag tracer group, so it is tied to no flag.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IContainerName;

/**
 * Directive skips Assembly.
 *
 *
 */
public final class SkipAssemblyDirective extends ADirective {

    private final IContainerName fContainerName;


    /**
     * The source and line number go to ADirective, and the container name is kept unchanged for
     * applyToSettings.
     */
    public SkipAssemblyDirective (final String source, final int lineNumber, final IContainerName containerName) {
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
        // No setSource call is made here, unlike the per-flag directives.
        settings.getFilterBuilder().skipContainer( getContainerName());
    }
}
