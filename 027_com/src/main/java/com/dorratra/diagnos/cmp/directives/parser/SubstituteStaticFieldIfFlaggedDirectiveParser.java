/*
 * Parses "SubstituteStaticFieldIfFlagged:" lines into a SubstituteStaticFieldIfFlaggedDirective
 * that carries the source and line number. It takes four arguments: a flag name, the old field,
 * the replacement field and a shared descriptor. The flag is resolved by FlagName. The descriptor
 * is then parsed once by the schema policy, and both fully qualified field names are built with
 * it, so the two fields share one type.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteStaticFieldIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.ISlotSignature;

public final class SubstituteStaticFieldIfFlaggedDirectiveParser extends AInternalDirectiveParser {
    public int getArgumentCount() { return 4; }

    public String getDirectiveKeyword() { return "SubstituteStaticFieldIfFlagged:"; }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        final FlagName flagName = FlagName.getFlagName(arguments[0]);
        // The descriptor comes from the last argument, index 3, and is parsed before the fields
        // that need it. An array shorter than four throws ArrayIndexOutOfBoundsException.
        final ISlotSignature fieldDescriptor = schemaPolicy.getSlotSignature(arguments[3]);
        // Indexes 1 and 2 hold the old field and the replacement, one place later than in
        // SubstituteStaticField because the flag takes index 0.
        final FullyQualifiedFieldName oldField =
            schemaPolicy.getFullyQualifiedFieldNameWithDescriptor(arguments[1], fieldDescriptor);
        final FullyQualifiedFieldName replacementField =
            schemaPolicy.getFullyQualifiedFieldNameWithDescriptor(arguments[2], fieldDescriptor);
        return new SubstituteStaticFieldIfFlaggedDirective(source, lineNumber, flagName, oldField, replacementField);
    }
}
