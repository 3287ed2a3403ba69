/*
 * Parses a "TraceComplexMethodsWithThresholdIfFlagged:" line of four arguments into a
 * TraceComplexMethodsWithThresholdIfFlaggedDirective. The first three arguments follow the flag,
 * tracer and name layout of the other complex-methods forms. A fourth, numeric threshold is added,
 * and it is the only argument converted through the inherited nonNegativeIntegerArgument helper.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceComplexMethodsWithThresholdIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parser for the "TraceComplexMethodsWithThresholdIfFlagged:" directive.
 */
public final class TraceComplexMethodsWithThresholdIfFlaggedDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int 
    getArgumentCount()
    {
        // Four arguments rather than three, because the threshold is added at index 3.
        return 4;
    }
    
    @Override
    public String
    getDirectiveKeyword()
    {
        return "TraceComplexMethodsWithThresholdIfFlagged:";
    }

    @Override
    public ILocalizableMessage
    getHelpMessage(String propertyKeyword)
    {
        // This form uses its own inner syntax key, which includes the threshold, rather than the
        // flag/tracer/name key its three-argument siblings share.
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Tracer_Name_Threshold_Arguments_Syntax_Key",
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
        final FlagName    flagName      = FlagName.getFlagName(argumentArray[0]);
        final TracerName  tracerName    = TracerName.getTracerName(argumentArray[1]);
        final String      nameParameter = argumentArray[2];
        // The threshold is read last, so a bad flag or tracer name throws before the number is
        // checked. The helper's int result is passed straight into the directive.
        final int         threshold     = nonNegativeIntegerArgument(argumentArray[3]);
        
        return new TraceComplexMethodsWithThresholdIfFlaggedDirective(lineText, lineNumber, flagName, tracerName, nameParameter, threshold);
    }
}
