/*
 * Parses a two-argument "TraceRemoteMethodsIfCorba:" line into a
 * TraceRemoteMethodsIfCorbaDirective. It takes no class, method or flag argument, so the directive
 * is built from the tracer name and tracer instance name alone, plus the source and line.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceRemoteMethodsIfCorbaDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceRemoteMethodsIfCorbaDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() {
        // Two entries: the tracer name at index 0 and the tracer instance name at index 1.
        return 2;
    }

    public String getDirectiveKeyword() {
        return "TraceRemoteMethodsIfCorba:";
    }

    /**
     * Uses the tracer-name-only syntax key, filled in with this keyword, inside the generic
     * expected-syntax message.
     */
    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Tracer_Name_Arguments_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }

    /**
     * Only arguments[0] goes through a conversion. arguments[1] becomes the tracer instance name
     * unchanged, for example an empty string stays empty.
     */
    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final TracerName aTracerName = TracerName.getTracerName(arguments[0]);
        final String aTracerInstanceName = arguments[1];
        return new TraceRemoteMethodsIfCorbaDirective(source, line, aTracerName, aTracerInstanceName);
    }
}
