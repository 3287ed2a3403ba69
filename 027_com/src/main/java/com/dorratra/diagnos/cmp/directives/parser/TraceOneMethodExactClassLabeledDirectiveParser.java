/*
 * Parses a "TraceOneMethodWithLabelOfClass:" line of six arguments into a
 * TraceOneMethodExactClassLabeledDirective. On the line the order is class, method, label, flag,
 * tracer, then name. The directive's constructor instead takes tracer and name before label and
 * flag. parseDirective reads the indexes out of line order to map each argument to its place.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodExactClassLabeledDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Parser for the "TraceOneMethodWithLabelOfClass:" directive.
 * <p>
 * See {@link TraceOneMethodExactClassLabeledDirective}.
 */
public final class TraceOneMethodExactClassLabeledDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int 
    getArgumentCount()
    {
        // Six arguments: the four of the unlabeled exact-class form, plus a label at index 2 and a
        // flag at index 3.
        return 6;
    }
    
    @Override
    public String
    getDirectiveKeyword()
    {
        return "TraceOneMethodWithLabelOfClass:";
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
        // The tracer and name come from indexes 4 and 5 because the label and flag sit between the
        // method and the tracer on the line. The tracer conversion runs before the flag
        // conversion, so a line with both names wrong reports the tracer first.
        final IClassName  className     = schemaPolicy.getClassName(argumentArray[0]);
        final IMethodName methodName    = schemaPolicy.getMethodName(argumentArray[1]);
        final TracerName  tracerName    = TracerName.getTracerName(argumentArray[4]);
        final String      nameParameter = argumentArray[5];
        final String      labelParameter    = argumentArray[2];
        final FlagName    flagName          = FlagName.getFlagName(argumentArray[3]);
        
        // The argument order here follows the constructor, not the line. With the line "C m L F T
        // N", the constructor gets C, m, T, N, L, F.
        return new TraceOneMethodExactClassLabeledDirective(lineText, lineNumber, className, methodName, tracerName, nameParameter, labelParameter, flagName);
    }
}
