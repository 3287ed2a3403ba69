/*
 * Turns the four positional arguments of a "TraceOneMethodWithParametersIfFlagged:" line into a
 * TraceOneMethodWithParametersIfFlaggedDirective that records its source and line. The argument
 * count, keyword and help message describe the expected syntax. parseDirective converts the flag,
 * method and tracer names before it builds the directive.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithParametersIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodWithParametersIfFlaggedDirectiveParser extends ASingleDirectiveParser {
    /**
     * Four matches the highest index parseDirective reads, arguments[3], so an array shorter than
     * this would fail in parseDirective with ArrayIndexOutOfBoundsException.
     */
    public int getArgumentCount() {
        return 4;
    }

    public String getDirectiveKeyword() {
        return "TraceOneMethodWithParametersIfFlagged:";
    }

    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Method_Tracer_Name_Arguments_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }
    
    /**
     * Arguments are converted left to right: flag, then method, then tracer. When several are
     * malformed, the exception comes from the first of them. The method name goes through the
     * supplied schema policy, while the tracer instance name is kept as the raw string.
     */
    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final FlagName aFlagName = FlagName.getFlagName(arguments[0]);
        final IMethodName aMethodName = policy.getMethodName(arguments[1]);
        final TracerName aTracerName = TracerName.getTracerName(arguments[2]);
        final String aTracerInstanceName = arguments[3];
        return new TraceOneMethodWithParametersIfFlaggedDirective(source, line, aFlagName, aMethodName, aTracerName, aTracerInstanceName);
    }
}
