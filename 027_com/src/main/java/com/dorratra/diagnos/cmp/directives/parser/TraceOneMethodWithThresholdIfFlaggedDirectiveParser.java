/*
 * Builds a TraceOneMethodWithThresholdIfFlaggedDirective from a five-argument
 * "TraceOneMethodWithThresholdIfFlagged:" line. Unlike the class-based threshold parser, the first
 * argument is a flag resolved through FlagName rather than through the schema policy. Method,
 * tracer name, instance name and threshold follow in the same positions as in that parser.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithThresholdIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodWithThresholdIfFlaggedDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() {
        // Five entries are expected, matching indices 0 to 4 read in parseDirective: flag, method,
        // tracer name, instance name, threshold.
        return 5;
    }

    public String getDirectiveKeyword() {
        return "TraceOneMethodWithThresholdIfFlagged:";
    }

    /**
     * The flag-method-tracer-threshold syntax key, filled in with this keyword, is wrapped in the
     * generic expected-syntax message.
     */
    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Method_Tracer_Name_Threshold_Arguments_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final FlagName aFlagName = FlagName.getFlagName(arguments[0]);
        final IMethodName aMethodName = policy.getMethodName(arguments[1]);
        final TracerName aTracerName = TracerName.getTracerName(arguments[2]);
        final String aTracerInstanceName = arguments[3];
        // The last position is turned into an int by the inherited nonNegativeIntegerArgument
        // helper. Because it runs after the name conversions, a malformed flag, method or tracer
        // name is thrown first.
        final int aThreshold = nonNegativeIntegerArgument(arguments[4]);
        return new TraceOneMethodWithThresholdIfFlaggedDirective(source, line, aFlagName, aMethodName, aTracerName, aTracerInstanceName, aThreshold);
    }
}
