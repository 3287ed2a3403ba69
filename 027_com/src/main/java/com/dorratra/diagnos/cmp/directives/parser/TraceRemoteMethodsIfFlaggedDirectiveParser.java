/*
 * Parses a three-argument "TraceRemoteMethodsIfFlagged:" line into a
 * TraceRemoteMethodsIfFlaggedDirective. The first argument is a flag resolved through FlagName,
 * the second a tracer name resolved through TracerName, and the third is kept as the tracer
 * instance name.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceRemoteMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceRemoteMethodsIfFlaggedDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() {
        // Three positions: flag, tracer name, tracer instance name. These match indices 0 to 2
        // read in parseDirective.
        return 3;
    }

    public String getDirectiveKeyword() {
        return "TraceRemoteMethodsIfFlagged:";
    }

    /**
     * The flag-tracer syntax key is filled in with this keyword and wrapped in the generic
     * expected-syntax message.
     */
    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }

    /**
     * The flag is converted before the tracer name, so a malformed flag is the exception raised
     * when both are bad.
     */
    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final FlagName aFlagName = FlagName.getFlagName(arguments[0]);
        final TracerName aTracerName = TracerName.getTracerName(arguments[1]);
        final String aTracerInstanceName = arguments[2];
        return new TraceRemoteMethodsIfFlaggedDirective(source, line, aFlagName, aTracerName, aTracerInstanceName);
    }
}
