/*
 * Turns the four positional arguments of a "TraceOneMethodWithParametersIfInherits:" line into a
 * TraceOneMethodWithParametersIfInheritsDirective carrying its source and line. Both the class and
 * method names are resolved through the caller's schema policy, the tracer name goes through
 * TracerName, and the tracer instance name is passed on as written.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithParametersIfInheritsDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodWithParametersIfInheritsDirectiveParser extends ASingleDirectiveParser {
    /**
     * Must stay equal to the number of entries parseDirective reads, which are indices 0 through
     * 3.
     */
    public int getArgumentCount() {
        return 4;
    }

    public String getDirectiveKeyword() {
        return "TraceOneMethodWithParametersIfInherits:";
    }

    /**
     * Nests the class-method-tracer syntax message, filled in with this parser's keyword, inside
     * the generic expected-syntax message.
     */
    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }
    
    /**
     * Converts class, then method, then tracer, so the first malformed argument in that order
     * decides the exception. Nothing is caught here, so an exception from the policy or TracerName
     * leaves no directive built.
     */
    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final IClassName aClassName = policy.getClassName(arguments[0]);
        final IMethodName aMethodName = policy.getMethodName(arguments[1]);
        final TracerName aTracerName = TracerName.getTracerName(arguments[2]);
        final String aTracerInstanceName = arguments[3];
        return new TraceOneMethodWithParametersIfInheritsDirective(source, line, aClassName, aMethodName, aTracerName, aTracerInstanceName);
    }
}
