/*
 * Parses a "SubstituteStaticField:" line into a SubstituteStaticFieldDirective that carries the
 * source and line number. It takes three arguments: the old field, the replacement field, and one
 * shared field descriptor. The descriptor is parsed once into an ISlotSignature, and that same
 * signature is attached to both field names. Both fields must therefore have one type.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteStaticFieldDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.ISlotSignature;

public final class SubstituteStaticFieldDirectiveParser extends AInternalDirectiveParser {
    public int getArgumentCount() { return 3; }

    public String getDirectiveKeyword() { return "SubstituteStaticField:"; }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The descriptor is read from the last argument before either field, because both field
        // lookups need it. A bad descriptor therefore fails before any field text is read.
        final ISlotSignature fieldDescriptor = schemaPolicy.getSlotSignature(arguments[2]);
        // arguments[0] is the field being replaced and arguments[1] its substitute, and both are
        // qualified with the one descriptor parsed above.
        final FullyQualifiedFieldName oldField =
            schemaPolicy.getFullyQualifiedFieldNameWithDescriptor(arguments[0], fieldDescriptor);
        final FullyQualifiedFieldName replacementField =
            schemaPolicy.getFullyQualifiedFieldNameWithDescriptor(arguments[1], fieldDescriptor);
        return new SubstituteStaticFieldDirective(source, lineNumber, oldField, replacementField);
    }
}
