/*
 * Parses a "TraceOneMethodWithParametersIfCorba:" line of three arguments into a
 * TraceOneMethodWithParametersIfCorbaDirective. The method name is converted by the caller's
 * IClassSchemaPolicy, the tracer by TracerName, and the name stays as raw text. The layout matches
 * "TraceOneMethodIfCorba:", so the two parsers differ only in keyword and in the directive they
 * return.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithParametersIfCorbaDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parser for the "TraceOneMethodWithParametersIfCorba:" directive.
 * <p>
 * See {@link TraceOneMethodWithParametersIfCorbaDirective}.
 */
public final class TraceOneMethodWithParametersIfCorbaDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int 
    getArgumentCount()
    {
        // Three arguments, read at indexes 0 to 2, because no class or flag precedes the method.
        return 3;
    }
    
    @Override
    public String
    getDirectiveKeyword()
    {
        return "TraceOneMethodWithParametersIfCorba:";
    }

    @Override
    public ILocalizableMessage
    getHelpMessage(String propertyKeyword)
    {
        // Uses the method/tracer/name syntax key, which has no class part, filled in with this
        // keyword.
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Method_Tracer_Name_Arguments_Syntax_Key",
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
        // The method name is converted before the tracer name, so a rejected method name throws
        // first and no directive is created.
        final IMethodName methodName    = schemaPolicy.getMethodName(argumentArray[0]);
        final TracerName  tracerName    = TracerName.getTracerName(argumentArray[1]);
        final String      nameParameter = argumentArray[2];
        
        return new TraceOneMethodWithParametersIfCorbaDirective(lineText, lineNumber, methodName, tracerName, nameParameter);
    }
}
