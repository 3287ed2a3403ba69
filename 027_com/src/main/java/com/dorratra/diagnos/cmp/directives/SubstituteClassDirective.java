/*
 * Holds a pair of class names taken from one directive and, when applied, adds an unconditional
 * class-substitution transformation to the compiler settings builder. Unlike the flagged variant,
 * no tracer group is looked up or touched, and the constructor performs no checks, so any pair of
 * class names is accepted as given.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteClassTransformationBuilder;
import com.dorratra.util.classfile.IClassName;

public final class SubstituteClassDirective extends ADirective {
    private final IClassName fSourceClass;
    private final IClassName fReplacementClass;

    public SubstituteClassDirective(String source, int lineNumber,
                                    IClassName sourceClass, IClassName replacementClass) {
        super(source, lineNumber);

        fSourceClass = sourceClass;
        fReplacementClass = replacementClass;
    }

    private IClassName getSourceClass() {
        return fSourceClass;
    }

    private IClassName getReplacementClass() {
        return fReplacementClass;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTransformation(
            new SubstituteClassTransformationBuilder(getSourceClass(), getReplacementClass())
        );
    }
}
