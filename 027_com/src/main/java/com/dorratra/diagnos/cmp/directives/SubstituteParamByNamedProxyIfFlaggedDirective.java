/*
 * Validates and applies a directive that substitutes one reference parameter of a method with a
 * named proxy when a flag is set. The constructor calls the superclass first, then
 * validateParameters, and assigns fields only if validation passes, so a failing directive throws
 * InvalidDirectiveException and no instance is created. applyToSettings later looks up the flag's
 * tracer group, registers a transformation carrying the group, the method, the parameter index and
 * the proxy name, and then records the directive's source on the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteParamByNamedProxyTransformationBuilder;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.text.SimpleLocalizableMessage;

public final class SubstituteParamByNamedProxyIfFlaggedDirective extends ADirective {
    private final FlagName fFlagName;
    private final IMethodName fSourceMethod;
    private final String fSubstituter;
    private final int fParamIndex;

    public SubstituteParamByNamedProxyIfFlaggedDirective(String source, int lineNumber, FlagName flagName,
                                                         IMethodName sourceMethod, int paramIndex,
                                                         String substituterName) throws InvalidDirectiveException {
        super(source, lineNumber);
        validateParameters(sourceMethod, substituterName, paramIndex);

        fFlagName = flagName;
        fSourceMethod = sourceMethod;
        fSubstituter = substituterName;
        fParamIndex = paramIndex;
    }

    //
    // The parameter index has to be within the method's parameter count, and the
    // parameter it refers to has to be an object reference.
    //
    private void validateParameters(IMethodName sourceMethod, String substituterName, int paramIndex) throws
        InvalidDirectiveException {
        IMethodSignature sourceDescriptor = sourceMethod.getSignature();

        int paramCount = sourceDescriptor.getParameterCount();
        // An index equal to the parameter count is rejected because indices are zero-based: for a
        // method taking (String, int) the count is 2, so indices 0 and 1 pass this check and 2
        // throws.
        if (paramIndex >= paramCount) {
            throw new InvalidDirectiveException (
                "Substitute parameter index is out of range.",
                new SimpleLocalizableMessage("Substitute parameter index is out of range.")
            );
        }

        ISlotSignature paramSignature = sourceDescriptor.getParameterSignatureByIndex(paramIndex);
        // In that example index 1 passes the range check but names an int, so isAnyReference is
        // false and the directive is rejected; only index 0 survives both checks.
        if (!paramSignature.isAnyReference()) {
            throw new InvalidDirectiveException (
                "Substitute parameter must be a reference.",
                new SimpleLocalizableMessage("Substitute parameter must be a reference.")
            );
        }
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private IMethodName getSourceMethod() {
        return fSourceMethod;
    }

    private String getSubstituterName() {
        return fSubstituter;
    }

    private int getParamIndex() {
        return fParamIndex;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());

        builder.addTransformation(
                new SubstituteParamByNamedProxyTransformationBuilder(tracerGroupBuilder, getSourceMethod(),
                    getParamIndex(), getSubstituterName())
        );

        tracerGroupBuilder.setSource(getSource());
    }
}
