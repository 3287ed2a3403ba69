/*
 * Flag-gated form of static-field substitution: applyToSettings fetches the tracer group builder
 * for the stored flag name, passes it with the source and replacement field names into a new
 * static-field transformation builder, adds that to the settings builder, and then records this
 * directive's source on the group. The constructor performs no validation, so any pair of field
 * names is accepted.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticFieldTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedFieldName;

public final class SubstituteStaticFieldIfFlaggedDirective extends ADirective {
    private final FlagName fFlagName;
    private final FullyQualifiedFieldName fSourceField;
    private final FullyQualifiedFieldName fReplacementField;

    public SubstituteStaticFieldIfFlaggedDirective(String source, int lineNumber, FlagName flagName,
                                                   FullyQualifiedFieldName sourceField,
                                                   FullyQualifiedFieldName replacementField) {
        super(source, lineNumber);

        fFlagName = flagName;
        fSourceField = sourceField;
        fReplacementField = replacementField;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private FullyQualifiedFieldName getSourceField() {
        return fSourceField;
    }

    private FullyQualifiedFieldName getReplacementField() {
        return fReplacementField;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // Fetched once and reused for both the transformation and the source stamp, so each refers
        // to the same group.
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());

        builder.addTransformation(
            new SubstituteStaticFieldTransformationBuilder(tracerGroupBuilder, getSourceField(), getReplacementField())
        );

        tracerGroupBuilder.setSource(getSource());
    }
}
