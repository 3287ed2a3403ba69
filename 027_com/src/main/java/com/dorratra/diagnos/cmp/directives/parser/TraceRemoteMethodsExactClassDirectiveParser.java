/*
 * Parses a three-argument "TraceRemoteMethodsOfClass:" line into a
 * TraceRemoteMethodsExactClassDirective. No method name is taken. The class name is resolved
 * through the schema policy, the tracer name through TracerName, and the tracer instance name is
 * passed on as written.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceRemoteMethodsExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceRemoteMethodsExactClassDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() {
        // Three entries in this order: class, tracer name, tracer instance name. parseDirective
        // reads exactly indices 0 to 2.
        return 3;
    }

    public String getDirectiveKeyword() {
        return "TraceRemoteMethodsOfClass:";
    }

    /**
     * Uses the same syntax key as the "TraceRemoteMethodsIfInherits:" parser; only the keyword
     * filled into it differs.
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
     * The class is resolved before the tracer name, so an invalid class name raises its exception
     * before the tracer name is looked at.
     */
    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final IClassName aClassName = policy.getClassName(arguments[0]);
        final TracerName aTracerName = TracerName.getTracerName(arguments[1]);
        final String aTracerInstanceName = arguments[2];
        return new TraceRemoteMethodsExactClassDirective(source, line, aClassName, aTracerName, aTracerInstanceName);
    }
}
