/*
 * Parses a "TraceOneMethodOfClass:" line into a TraceOneMethodExactClassDirective. The keyword
 * does not repeat the class name's "ExactClass" wording. The class and method arguments are turned
 * into typed names by the caller's IClassSchemaPolicy, so that policy decides which spellings are
 * accepted. The tracer name and the raw name text follow as the third and fourth arguments.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parser for the "TraceOneMethodOfClass:" directive.
 * <p>
 * See {@link TraceOneMethodExactClassDirective}.
 */
public final class TraceOneMethodExactClassDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int 
    getArgumentCount()
    {
        // parseDirective reads indexes 0 to 3: class, method, tracer, then name.
        return 4;
    }
    
    @Override
    public String
    getDirectiveKeyword()
    {
        // Lines must use this keyword, not the class name, to reach this parser.
        return "TraceOneMethodOfClass:";
    }

    @Override
    public ILocalizableMessage
    getHelpMessage(String propertyKeyword)
    {
        return new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                    "Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key",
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
        // The class name is converted first, so a class name the policy rejects throws before the
        // method name is examined.
        final IClassName  className     = schemaPolicy.getClassName(argumentArray[0]);
        final IMethodName methodName    = schemaPolicy.getMethodName(argumentArray[1]);
        final TracerName  tracerName    = TracerName.getTracerName(argumentArray[2]);
        final String      nameParameter = argumentArray[3];
        
        // The typed class and method names come from schemaPolicy, which means the same text can
        // give different names under a different policy.
        return new TraceOneMethodExactClassDirective(lineText, lineNumber, className, methodName, tracerName, nameParameter);
    }
}
