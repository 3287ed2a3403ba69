/*
 * Parses "SubstituteParamByNamedProxyIfFlagged:" lines into a directive with six values: source,
 * line number, flag, method, parameter index and proxy class name. It takes four arguments: a flag
 * name, a method name with its descriptor, a decimal index and a proxy class name. The proxy class
 * name is passed through as plain text, without resolution by the schema policy.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteParamByNamedProxyIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;

public final class SubstituteParamByNamedProxyIfFlaggedDirectiveParser extends AInternalDirectiveParser {
    public int getArgumentCount() { return 4; }

    public String getDirectiveKeyword() { return "SubstituteParamByNamedProxyIfFlagged:"; }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        final FlagName flag = FlagName.getFlagName(arguments[0]);
        // The method text must include a descriptor, because getMethodNameWithDescriptor is used
        // rather than getMethodName.
        final IMethodName method = schemaPolicy.getMethodNameWithDescriptor(arguments[1]);
        // The index comes from Integer.parseInt: "2" gives 2 and "-1" gives -1. Non-numeric text
        // such as "x" throws an unchecked NumberFormatException, which is not among the declared
        // exceptions.
        final int index = Integer.parseInt(arguments[2]);
        // The proxy name is kept exactly as written, so no schema-policy conversion or validation
        // is applied to it here.
        final String proxyClass = arguments[3];

        return new SubstituteParamByNamedProxyIfFlaggedDirective(source, lineNumber, flag, method, index, proxyClass);
    }
}
