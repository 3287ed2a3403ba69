/*
 * Parses "SubstituteResultIfFlagged:" lines into a SubstituteResultIfFlaggedDirective that carries
 * the source and line number. It takes three arguments: a flag name, the method whose result is
 * replaced, and the replacement method. The two method arguments are resolved at different levels.
 * The first becomes an IMethodName with descriptor, while the second must be fully qualified, so
 * its text also names its owning class.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteResultIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;

public final class SubstituteResultIfFlaggedDirectiveParser extends AInternalDirectiveParser {
    public int getArgumentCount() { return 3; }

    public String getDirectiveKeyword() { return "SubstituteResultIfFlagged:"; }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        final FlagName flagName = FlagName.getFlagName(arguments[0]);
        // Only a method name and descriptor are parsed here, with no owning class.
        final IMethodName methodToBeReplaced = schemaPolicy.getMethodNameWithDescriptor(arguments[1]);
        // The replacement needs its owning class as well as its descriptor, which is why the fully
        // qualified lookup is used. The argument order is flag, then replaced method, then
        // replacement.
        final FullyQualifiedMethodName replacementMethod =
            schemaPolicy.getFullyQualifiedMethodNameWithDescriptor(arguments[2]);
        return new SubstituteResultIfFlaggedDirective(source, lineNumber, flagName, methodToBeReplaced,
            replacementMethod);
    }
}
