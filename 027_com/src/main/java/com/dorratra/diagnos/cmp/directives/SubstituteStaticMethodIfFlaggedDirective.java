/*
 * Flag-gated form of static-method substitution. The constructor validates that source and
 * replacement have equal descriptors before any field is assigned, throwing
 * InvalidDirectiveException otherwise, so only matching pairs become directives. applyToSettings
 * fetches the tracer group for the flag, registers a static-method substitution transformation
 * holding that group and both method names, and then records this directive's source on the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticMethodTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.text.SimpleLocalizableMessage;

public final class SubstituteStaticMethodIfFlaggedDirective extends ADirective {
    private static final String kMethodDescriptorsMustBeIdenticalMessage = "Method descriptors must be identical";

    private final FlagName fFlagName;
    private final FullyQualifiedMethodName fSourceMethod;
    private final FullyQualifiedMethodName fReplacementMethod;

    public SubstituteStaticMethodIfFlaggedDirective(String source, int lineNumber, FlagName flagName,
                                                    FullyQualifiedMethodName sourceMethod,
                                                    FullyQualifiedMethodName replacementMethod) throws
        InvalidDirectiveException {
        super(source, lineNumber);
        validateParameters(sourceMethod, replacementMethod);

        fFlagName = flagName;
        fSourceMethod = sourceMethod;
        fReplacementMethod = replacementMethod;
    }

    private void validateParameters(FullyQualifiedMethodName sourceMethod,
                                    FullyQualifiedMethodName replacementMethod) throws InvalidDirectiveException {
        // Both descriptors come from the method-name part of each fully qualified name, so the
        // owning class plays no part in the check.
        IMethodSignature sourceDescriptor = sourceMethod.getMethodName().getSignature();
        IMethodSignature replacementDescriptor = replacementMethod.getMethodName().getSignature();

        // Equal descriptors mean the replacement takes the same parameter types and returns the
        // same type: a source taking (String, int) and returning boolean needs a replacement with
        // exactly (String, int) returning boolean.
        if (!sourceDescriptor.equals(replacementDescriptor)) {
            throw new InvalidDirectiveException(
                kMethodDescriptorsMustBeIdenticalMessage,
                new SimpleLocalizableMessage("Diagnos_Exception_Parsing_Substitute_Method_Descriptors_Must_Match")
            );
        }
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private FullyQualifiedMethodName getSourceMethod() {
        return fSourceMethod;
    }

    private FullyQualifiedMethodName getReplacementMethod() {
        return fReplacementMethod;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());

        builder.addTransformation(
            new SubstituteStaticMethodTransformationBuilder(tracerGroupBuilder, getSourceMethod(),
                getReplacementMethod())
        );

        tracerGroupBuilder.setSource(getSource());
    }
}
