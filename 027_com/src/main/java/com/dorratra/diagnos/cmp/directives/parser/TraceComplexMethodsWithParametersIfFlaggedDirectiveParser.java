/*
 * Parses a "TraceComplexMethodsWithParametersIfFlagged:" line of three arguments into a
 * TraceComplexMethodsWithParametersIfFlaggedDirective. The argument layout matches the plain
 * complex-methods form: flag, tracer, then name. Only the keyword and the directive type built
 * from those values differ.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceComplexMethodsWithParametersIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parser for the "TraceComplexMethodsWithParametersIfFlagged:" directive.
 */
public class TraceComplexMethodsWithParametersIfFlaggedDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int 
    getArgumentCount()
    {
        // Matches the three indexes, 0 to 2, that parseDirective reads.
        return 3;
    }
    
    @Override
    public String
    getDirectiveKeyword()
    {
        return "TraceComplexMethodsWithParametersIfFlagged:";
    }

    @Override
    public ILocalizableMessage
    getHelpMessage(String propertyKeyword)
    {
        // The help message reuses the flag/tracer/name syntax key, filled in with this keyword,
        // because the arguments have the same shape as the plain complex-methods form.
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
        // Index 0 is the flag, index 1 the tracer and index 2 the name. A failure in an earlier
        // conversion stops parsing before the later ones run.
        final FlagName    flagName      = FlagName.getFlagName(argumentArray[0]);
        final TracerName  tracerName    = TracerName.getTracerName(argumentArray[1]);
        final String      nameParameter = argumentArray[2];
        
        // The line text and number go first, unchanged, so the directive can point back to the
        // source line it came from.
        return new TraceComplexMethodsWithParametersIfFlaggedDirective(lineText, lineNumber, flagName, tracerName, nameParameter);
    }
}
