/*
 * Flag-gated form of class substitution: applyToSettings fetches the tracer group builder for the
 * stored flag name, hands it to a new class-substitution transformation builder together with the
 * source and replacement class names, and adds that transformation to the settings builder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteClassTransformationBuilder;
import com.dorratra.util.classfile.IClassName;

public final class SubstituteClassIfFlaggedDirective extends ADirective {
    private final FlagName fFlagName;
    private final IClassName fSourceClass;
    private final IClassName fReplacementClass;

    public SubstituteClassIfFlaggedDirective(String source, int lineNumber, FlagName flagName,
                                             IClassName sourceClass, IClassName replacementClass) {
        super(source, lineNumber);

        fFlagName = flagName;
        fSourceClass = sourceClass;
        fReplacementClass = replacementClass;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private IClassName getSourceClass() {
        return fSourceClass;
    }

    private IClassName getReplacementClass() {
        return fReplacementClass;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());

        builder.addTransformation(
            new SubstituteClassTransformationBuilder(tracerGroupBuilder, getSourceClass(), getReplacementClass())
        );

        // The group builder handed to the transformation above is the same object stamped here
        // with the directive's source, so the transformation and the group's source record refer
        // to one group.
        tracerGroupBuilder.setSource(getSource());
    }
}
