/*
 * Parses a three-argument "TraceRemoteMethodsIfInherits:" line into a
 * TraceRemoteMethodsIfInheritsDirective. The class name is resolved through the caller's schema
 * policy and the tracer name through TracerName. The tracer instance name is passed through as
 * written.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceRemoteMethodsIfInheritsDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceRemoteMethodsIfInheritsDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() {
        // Three positions: class, tracer name, tracer instance name. parseDirective reads indices
        // 0 to 2.
        return 3;
    }

    public String getDirectiveKeyword() {
        return "TraceRemoteMethodsIfInherits:";
    }

    /**
     * Shares the class-tracer syntax key with the "TraceRemoteMethodsOfClass:" parser; only the
     * keyword inserted into it differs.
     */
    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Class_Tracer_Name_Arguments_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }

    /**
     * The schema policy converts the class name first, so a ClassFileException from it stops
     * parsing before the tracer name is examined.
     */
    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final IClassName aClassName = policy.getClassName(arguments[0]);
        final TracerName aTracerName = TracerName.getTracerName(arguments[1]);
        final String aTracerInstanceName = arguments[2];
        return new TraceRemoteMethodsIfInheritsDirective(source, line, aClassName, aTracerName, aTracerInstanceName);
    }
}
