/*
 * Parses a "SubstituteStaticMethod:" line into a SubstituteStaticMethodDirective that carries the
 * line's source and line number. It takes two arguments: the old method, then its replacement.
 * Both are resolved by the schema policy as fully qualified method names with descriptors, so each
 * text must name its owning class and signature.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteStaticMethodDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class SubstituteStaticMethodDirectiveParser extends AInternalDirectiveParser {
    public int getArgumentCount() { return 2; }

    public String getDirectiveKeyword() { return "SubstituteStaticMethod:"; }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The old method is resolved first, so its failure surfaces before the replacement is
        // read. Swapping the two arguments reverses the substitution.
        final FullyQualifiedMethodName oldMethod = schemaPolicy.getFullyQualifiedMethodNameWithDescriptor(arguments[0]);
        final FullyQualifiedMethodName replacementMethod =
            schemaPolicy.getFullyQualifiedMethodNameWithDescriptor(arguments[1]);
        return new SubstituteStaticMethodDirective(source, lineNumber, oldMethod, replacementMethod);
    }
}
