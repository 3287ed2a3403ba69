/*
 * Parses a "TraceOneMethodIfFlagged:" line of four arguments into a
 * TraceOneMethodIfFlaggedDirective. The flag comes first, then the method, the tracer and the
 * name. The flag and tracer are resolved through their static lookups, while the method name is
 * converted by the caller's IClassSchemaPolicy. The line text and number are passed through to the
 * directive.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parser for the "TraceOneMethodIfFlagged:" directive.
 * <p>
 * See {@link TraceOneMethodIfFlaggedDirective}.
 */
public final class TraceOneMethodIfFlaggedDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int 
    getArgumentCount()
    {
        // parseDirective reads indexes 0 to 3, with the flag ahead of the method.
        return 4;
    }
    
    @Override
    public String
    getDirectiveKeyword()
    {
        return "TraceOneMethodIfFlagged:";
    }

    @Override
    public ILocalizableMessage
    getHelpMessage(String propertyKeyword)
    {
        // The inner syntax key puts the flag before the method, matching the order in which
        // parseDirective reads the arguments.
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Method_Tracer_Name_Arguments_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }

    @Override
    public IDirective
    parseDirective(final IClassSchemaPolicy schemaPolicy, final String propertyKeyword, final String[] argumentArray, final String lineText, final int lineNumber)
        throws   ClassFileException,
                 DGParserException,
                 InvalidDirectiveException

    {
        // Conversions run from index 0 upward. An unknown flag fails before the schema policy is
        // asked about the method name, and nothing is built if any step throws.
        final FlagName    flagName      = FlagName.getFlagName(argumentArray[0]);
        final IMethodName methodName    = schemaPolicy.getMethodName(argumentArray[1]);
        final TracerName  tracerName    = TracerName.getTracerName(argumentArray[2]);
        final String      nameParameter = argumentArray[3];

        return new TraceOneMethodIfFlaggedDirective(lineText, lineNumber, flagName, methodName, tracerName, nameParameter);
    }
}
