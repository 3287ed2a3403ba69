/*
 * Parses a "TraceMatchingMethodsIfFlagged:" line of four arguments into a
 * TraceMatchingMethodsIfFlaggedDirective. The order of the arguments is flag, method glob, tracer,
 * then name. Only the flag and tracer names are converted to typed values; the glob and the name
 * stay as the raw strings from the line.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceMatchingMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parser for the "TraceMatchingMethodsIfFlagged:" directive.
 */
public final class TraceMatchingMethodsIfFlaggedDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int 
    getArgumentCount()
    {
        // parseDirective reads indexes 0 to 3, with the glob sitting between the flag and the
        // tracer.
        return 4;
    }

    @Override
    public String
    getDirectiveKeyword()
    {
        return "TraceMatchingMethodsIfFlagged:";
    }

    @Override
    public ILocalizableMessage
    getHelpMessage(String propertyKeyword)
    {
        // The inner syntax key lists the method glob as well, so the help text shows the
        // four-argument order that parseDirective expects.
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Method_Glob_Tracer_Name_Arguments_Syntax_Key",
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
        // The glob is kept as given, with no schema or name conversion, so it is passed on
        // unvalidated here.
        final String      methodGlob    = argumentArray[1];
        final TracerName  tracerName    = TracerName.getTracerName(argumentArray[2]);
        final String      nameParameter = argumentArray[3];
        
        return new TraceMatchingMethodsIfFlaggedDirective(lineText, lineNumber, flagName, methodGlob, tracerName, nameParameter);
    }
}
