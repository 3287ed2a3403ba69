/*
 * Builds a TraceOneMethodWithThresholdExactClassDirective from a five-argument line whose keyword
 * is "TraceOneMethodWithThresholdOfClass:". It resolves the class and method names through the
 * schema policy and the tracer name through TracerName. The tracer instance name is kept as text,
 * and the fifth argument becomes an integer threshold.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithThresholdExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodWithThresholdExactClassDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() {
        // Five positions in this order: class, method, tracer name, tracer instance name,
        // threshold. parseDirective reads indices 0 to 4.
        return 5;
    }

    public String getDirectiveKeyword() {
        return "TraceOneMethodWithThresholdOfClass:";
    }

    /**
     * The help text nests the class-method-tracer-threshold syntax key, filled in with the
     * keyword, inside the generic expected-syntax message.
     */
    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Class_Method_Tracer_Name_Threshold_Arguments_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final IClassName aClassName = policy.getClassName(arguments[0]);
        final IMethodName aMethodName = policy.getMethodName(arguments[1]);
        final TracerName aTracerName = TracerName.getTracerName(arguments[2]);
        final String aTracerInstanceName = arguments[3];
        // The threshold is converted last by the inherited nonNegativeIntegerArgument helper. A
        // bad class, method or tracer name therefore throws before the number is examined.
        final int aThreshold = nonNegativeIntegerArgument(arguments[4]);
        return new TraceOneMethodWithThresholdExactClassDirective(source, line, aClassName, aMethodName, aTracerName, aTracerInstanceName, aThreshold);
    }
}
