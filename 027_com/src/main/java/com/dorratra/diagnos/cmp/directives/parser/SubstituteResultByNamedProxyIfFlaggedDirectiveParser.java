/*
 * Parses "SubstituteResultByNamedProxyIfFlagged:" lines into a directive that holds source, line
 * number, flag, method and proxy class name. It takes three arguments: a flag name, a method name
 * with descriptor, and a proxy class name. The layout matches the parameter variant without the
 * index. The flag is resolved by FlagName and the method by the schema policy, while the proxy
 * name stays raw text.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteResultByNamedProxyIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;

public final class SubstituteResultByNamedProxyIfFlaggedDirectiveParser extends AInternalDirectiveParser {
    public int getArgumentCount() { return 3; }

    public String getDirectiveKeyword() { return "SubstituteResultByNamedProxyIfFlagged:"; }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        final FlagName flag = FlagName.getFlagName(arguments[0]);
        // The descriptor is required here, as getMethodNameWithDescriptor is used rather than
        // getMethodName.
        final IMethodName method = schemaPolicy.getMethodNameWithDescriptor(arguments[1]);
        // The proxy class text is passed through unresolved, so the schema policy never checks it
        // in this parser.
        final String proxyClass = arguments[2];
        return new SubstituteResultByNamedProxyIfFlaggedDirective(source, lineNumber, flag, method, proxyClass);
    }
}
