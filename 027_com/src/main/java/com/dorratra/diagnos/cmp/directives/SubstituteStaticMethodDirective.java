/*
 * Validates and applies an unconditional directive that replaces one static method with another.
 * The constructor checks that both methods have equal descriptors before storing either name, so a
 * mismatched pair throws InvalidDirectiveException and no directive is built. applyToSettings then
 * adds a static-method substitution transformation for the pair to the compiler settings builder,
 * with no flag or tracer group involved.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticMethodTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.text.SimpleLocalizableMessage;

public final class SubstituteStaticMethodDirective extends ADirective {
    private static final String kMethodDescriptorsMustBeIdenticalMessage = "Method descriptors must be identical";

    private final FullyQualifiedMethodName fSourceMethod;
    private final FullyQualifiedMethodName fReplacementMethod;

    public SubstituteStaticMethodDirective(String source, int lineNumber,
                                           FullyQualifiedMethodName sourceMethod,
                                           FullyQualifiedMethodName replacementMethod) throws
        InvalidDirectiveException {
        super(source, lineNumber);
        validateParameters(sourceMethod, replacementMethod);

        fSourceMethod = sourceMethod;
        fReplacementMethod = replacementMethod;
    }

    private void validateParameters(FullyQualifiedMethodName sourceMethod,
                                    FullyQualifiedMethodName replacementMethod) throws InvalidDirectiveException {
        IMethodSignature sourceDescriptor = sourceMethod.getMethodName().getSignature();
        IMethodSignature replacementDescriptor = replacementMethod.getMethodName().getSignature();

        // Only the descriptors are compared, not the method names or owning classes: a source
        // taking (int) and returning String can be replaced by any method with that same
        // descriptor, while one taking (long) fails here.
        if (!sourceDescriptor.equals(replacementDescriptor)) {
            throw new InvalidDirectiveException(
                kMethodDescriptorsMustBeIdenticalMessage,
                new SimpleLocalizableMessage("Diagnos_Exception_Parsing_Substitute_Method_Descriptors_Must_Match")
            );
        }
    }

    private FullyQualifiedMethodName getSourceMethod() {
        return fSourceMethod;
    }

    private FullyQualifiedMethodName getReplacementMethod() {
        return fReplacementMethod;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTransformation(
            new SubstituteStaticMethodTransformationBuilder(getSourceMethod(), getReplacementMethod())
        );
    }
}
