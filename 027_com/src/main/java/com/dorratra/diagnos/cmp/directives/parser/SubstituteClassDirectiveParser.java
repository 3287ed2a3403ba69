/*
 * Parses a "SubstituteClass:" line with two class names into a SubstituteClassDirective tagged
 * with the line's source and line number. The class to be replaced comes first and its replacement
 * second. Both names are resolved through the schema policy. The parser defines no help message of
 * its own.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteClassDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class SubstituteClassDirectiveParser extends AInternalDirectiveParser {
    public int getArgumentCount() { return 2; }

    public String getDirectiveKeyword() { return "SubstituteClass:"; }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Argument order matters: swapping the two names reverses the substitution. The first name
        // is resolved first, so its failure surfaces before the replacement is read.
        final IClassName classToBeReplaced = schemaPolicy.getClassName(arguments[0]);
        final IClassName replacementClass = schemaPolicy.getClassName(arguments[1]);
        return new SubstituteClassDirective(source, lineNumber, classToBeReplaced, replacementClass);
    }
}
