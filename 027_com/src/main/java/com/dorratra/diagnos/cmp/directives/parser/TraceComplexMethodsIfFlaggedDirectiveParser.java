/*
 * Turns the three arguments of a "TraceComplexMethodsIfFlagged:" line into a
 * TraceComplexMethodsIfFlaggedDirective. The first argument becomes a FlagName, the second a
 * TracerName, and the third is passed on as raw text. The keyword, the argument count and the help
 * message together describe that line form. parseDirective does the conversion and hands the
 * source line text and number to the new directive.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceComplexMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parser for the "TraceComplexMethodsIfFlagged:" directive.
 */
public final class TraceComplexMethodsIfFlaggedDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int 
    getArgumentCount()
    {
        // parseDirective reads indexes 0 through 2, so this value is one more than the highest
        // index it touches.
        return 3;
    }
    
    @Override
    public String
    getDirectiveKeyword()
    {
        return "TraceComplexMethodsIfFlagged:";
    }

    @Override
    public ILocalizableMessage
    getHelpMessage(String propertyKeyword)
    {
        // The inner message is formatted with this parser's own keyword, so the shared
        // flag/tracer/name syntax text names "TraceComplexMethodsIfFlagged:" rather than a fixed
        // word.
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key",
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
        // Conversions run in argument order, so a bad flag name throws before the tracer name is
        // examined, and no directive is built if either one fails.
        final FlagName    flagName    = FlagName.getFlagName(argumentArray[0]);
        final TracerName  tracerName  = TracerName.getTracerName(argumentArray[1]);
        final String      nameParameter = argumentArray[2];
        
        return new TraceComplexMethodsIfFlaggedDirective(lineText, lineNumber, flagName, tracerName, nameParameter);
    }
}
