/*
 * Builds the flag-gated directive that routes a method's return value through a named proxy.
 * Construction validates before any field is set, throwing InvalidDirectiveException when the
 * source method returns void, since such a method has no result to substitute. applyToSettings
 * then fetches the tracer group for the flag, registers a result-substitution transformation
 * holding that group, the source method and the proxy name, and finally records this directive's
 * source on the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteResultByNamedProxyTransformationBuilder;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.text.SimpleLocalizableMessage;

public final class SubstituteResultByNamedProxyIfFlaggedDirective extends ADirective {
    private static final String kMethodMustHaveExactlyOneParameterMessage = "Method must have exactly one " +
                                                                            "parameter: ";
    private static final String kParameterMustBeObjectReferenceMessage = "Method must have an object reference " +
                                                                         "type for the parameter: ";
    private static final String kParameterAndReturnTypeMustMatchMessage = "Method must have matching parameter " +
                                                                          "and return types: ";
    /**
     * Plain-text message for the void-return rejection; the thrown exception also carries a
     * separate localizable message key.
     */
    private static final String kReturnTypeMustNotBeVoid = "Return type must not be void";

    private final FlagName fFlagName;
    private final IMethodName fSourceMethod;
    private final String fSubstituter;

    public SubstituteResultByNamedProxyIfFlaggedDirective(String source, int lineNumber, FlagName flagName,
                                                          IMethodName sourceMethod, String substituterName) throws
        InvalidDirectiveException {
        super(source, lineNumber);
        validateParameters(sourceMethod, substituterName);

        fFlagName = flagName;
        fSourceMethod = sourceMethod;
        fSubstituter = substituterName;
    }

    private void validateParameters(IMethodName sourceMethod, String substituterName) throws
        InvalidDirectiveException {
        IMethodSignature sourceDescriptor = sourceMethod.getSignature();

        // Only the return slot is inspected: any parameter list, including an empty one, is
        // accepted, and any non-void return type, primitive or reference, passes.
        ISlotSignature sourceReturnType = sourceDescriptor.getReturnSlotSignature();
        if (sourceReturnType.isVoid()) {
            throw new InvalidDirectiveException(
                kReturnTypeMustNotBeVoid,
                new SimpleLocalizableMessage("Diagnos_Exception_Parsing_Substitute_Result_Return_Types_Must_Match")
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

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // The same group object is passed into the transformation and then stamped with the
        // source, so both refer to one group.
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());

        builder.addTransformation(
            new SubstituteResultByNamedProxyTransformationBuilder(tracerGroupBuilder, getSourceMethod(),
                getSubstituterName())
        );

        tracerGroupBuilder.setSource(getSource());
    }
}
