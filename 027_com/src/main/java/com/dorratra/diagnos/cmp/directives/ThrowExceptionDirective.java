/*
 * Directive with no data of its own: applying it adds a fresh exception-throwing transformation
 * builder to the compiler settings, with no flag, tracer group or validation involved.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ThrowExceptionTransformationBuilder;

public final class ThrowExceptionDirective extends ADirective {
    public ThrowExceptionDirective(String source, int lineNumber) {
        super(source, lineNumber);
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTransformation(new ThrowExceptionTransformationBuilder());
    }
}
