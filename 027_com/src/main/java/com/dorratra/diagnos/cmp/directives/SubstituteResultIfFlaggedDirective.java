/*
 * Validates and applies a flag-gated directive that replaces a method's result by passing it
 * through a second, fully qualified substitution method. The constructor runs validateParameters
 * before storing anything, so an invalid pairing throws InvalidDirectiveException and no directive
 * exists. applyToSettings looks up the tracer group for the flag, registers an object-reference
 * result-substitution transformation carrying the group and both method names, and records this
 * directive's source on the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteObjRefResultTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public final class SubstituteResultIfFlaggedDirective extends ADirective {
    /**
     * Each of these prefixes is followed by the substitution method's name-and-signature string to
     * form the plain-text exception message.
     */
    private static final String kMethodMustHaveExactlyOneParameterMessage = "Method must have exactly one " +
                                                                            "parameter: ";
    private static final String kParameterMustBeObjectReferenceMessage = "Method must have an object reference " +
                                                                         "type for the parameter: ";
    private static final String kParameterAndReturnTypeMustMatchMessage = "Method must have matching parameter " +
                                                                          "and return types: ";
    private static final String kReturnTypesMustMatchMessage = "Return types for the two methods must match";

    private final FlagName fFlagName;
    private final IMethodName fSourceMethod;
    private final FullyQualifiedMethodName fSubstitutionMethod;

    public SubstituteResultIfFlaggedDirective(String source, int lineNumber, FlagName flagName,
                                               IMethodName sourceMethod,
                                               FullyQualifiedMethodName substitutionMethod) throws
        InvalidDirectiveException {
        super(source, lineNumber);
        validateParameters(sourceMethod, substitutionMethod);

        fFlagName = flagName;
        fSourceMethod = sourceMethod;
        fSubstitutionMethod = substitutionMethod;
    }

    private void validateParameters(IMethodName sourceMethod, FullyQualifiedMethodName substitutionMethod) throws
        InvalidDirectiveException {
        // The checks run in a fixed order and stop at the first failure: parameter count,
        // parameter kind, parameter against return, then return against the source method's
        // return.
        IMethodSignature sourceDescriptor = sourceMethod.getSignature();
        IMethodSignature substitutionDescriptor = substitutionMethod.getMethodName().getSignature();

        // Checking the count first guarantees that reading parameter index 0 below is in range,
        // since a method with zero parameters is rejected here, as is one with two or more.
        if (substitutionDescriptor.getParameterCount() != 1) {
            throw new InvalidDirectiveException(
                kMethodMustHaveExactlyOneParameterMessage +  substitutionMethod.getMethodName().getNameAndSignatureString(),
            new FormattedLocalizableMessage ("Diagnos_Exception_Parsing_Substitute_Result_One_Parameter_Only",
                substitutionMethod.getMethodName().getNameAndSignatureString(), false)
            );

        }
        ISlotSignature substitutionParameter = substitutionDescriptor.getParameterSignatureByIndex(0);

        // A primitive parameter such as int fails here even if the return type is also int, so
        // only object-reference parameters get past this point.
        if (!substitutionParameter.isAnyReference()) {
            throw new InvalidDirectiveException(
                kParameterMustBeObjectReferenceMessage +  substitutionMethod.getMethodName().getNameAndSignatureString(),
            new FormattedLocalizableMessage ("Diagnos_Exception_Parsing_Substitute_Result_Parameter_Must_Be_Object_Reference",
                substitutionMethod.getMethodName().getNameAndSignatureString(), false)
            );
        }

        ISlotSignature substitutionReturnType = substitutionDescriptor.getReturnSlotSignature();
        // The parameter and return slot signatures must compare equal, so the substitution method
        // has to return the same type it takes.
        if (!substitutionParameter.equals(substitutionReturnType)) {
            throw new InvalidDirectiveException(
                kParameterAndReturnTypeMustMatchMessage +  substitutionMethod.getMethodName().getNameAndSignatureString(),
    new FormattedLocalizableMessage ("Diagnos_Exception_Parsing_Substitute_Result_Parameter_And_Return_Type_Must_Match",
                substitutionMethod.getMethodName().getNameAndSignatureString(), false)
            );
        }

        ISlotSignature sourceReturnType = sourceDescriptor.getReturnSlotSignature();
        // By now the substitution method's parameter and return types are equal, so matching its
        // return against the source method's return ties all three to one reference type; a source
        // method whose return type differs from that shared type is rejected here.
        if (!substitutionReturnType.equals(sourceReturnType)) {
            throw new InvalidDirectiveException(
                kReturnTypesMustMatchMessage,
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

    private FullyQualifiedMethodName getSubstitutionMethod() {
        return fSubstitutionMethod;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // The source is recorded on the same group object that the transformation holds.
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());

        builder.addTransformation(
            new SubstituteObjRefResultTransformationBuilder(tracerGroupBuilder, getSourceMethod(),
                getSubstitutionMethod())
        );

        tracerGroupBuilder.setSource(getSource());
    }
}
