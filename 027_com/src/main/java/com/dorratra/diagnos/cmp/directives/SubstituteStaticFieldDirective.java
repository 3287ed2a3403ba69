/*
 * Carries a source and a replacement static field name from one directive and, when applied, adds
 * an unconditional static-field substitution transformation to the compiler settings builder. No
 * flag or tracer group is involved and the constructor performs no checks, so any two field names
 * are accepted as given.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticFieldTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedFieldName;

public final class SubstituteStaticFieldDirective extends ADirective {
    private final FullyQualifiedFieldName fSourceField;
    private final FullyQualifiedFieldName fReplacementField;

    public SubstituteStaticFieldDirective(String source, int lineNumber,
                                          FullyQualifiedFieldName sourceField,
                                          FullyQualifiedFieldName replacementField) {
        super(source, lineNumber);

        fSourceField = sourceField;
        fReplacementField = replacementField;
    }

    private FullyQualifiedFieldName getSourceField() {
        return fSourceField;
    }

    private FullyQualifiedFieldName getReplacementField() {
        return fReplacementField;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTransformation(
            new SubstituteStaticFieldTransformationBuilder(getSourceField(), getReplacementField())
        );
    }
}
