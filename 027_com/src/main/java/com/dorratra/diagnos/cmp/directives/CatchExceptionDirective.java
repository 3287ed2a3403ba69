/*
 * Directive that, when applied, adds a new catch-exception transformation builder to the compiler
 * settings; otherwise it only holds its source and line number.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.CatchExceptionTransformationBuilder;

public final class CatchExceptionDirective extends ADirective {
    public CatchExceptionDirective(String source, int lineNumber) {
        super(source, lineNumber);
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTransformation(new CatchExceptionTransformationBuilder());
    }
}
