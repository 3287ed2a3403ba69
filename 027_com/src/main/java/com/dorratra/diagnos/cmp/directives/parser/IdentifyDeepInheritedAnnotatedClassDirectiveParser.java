/*
 * Parses a two-argument directive, reachable under either of two keyword spellings, into an
 * IdentifyDeepInheritedAnnotatedClassDirective. The first argument is resolved to a class name
 * through the schema policy passed to parseDirective, and the second to a flag name. Both are
 * bundled with the directive's source and line number. The help message is built from whichever
 * keyword the caller reports, so a syntax hint quotes the spelling the user actually wrote.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyDeepInheritedAnnotatedClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class IdentifyDeepInheritedAnnotatedClassDirectiveParser extends AAliasedDirectiveParser {

    @Override
    public int getArgumentCount() {
        return 2;
    }

    @Override
    public String[] getDirectiveKeywords() {
        // Both spellings select this parser, and parseDirective never inspects the keyword, so
        // either one yields an identical directive.
        return new String[]{"IdentifyDeepInheritedAnnotatedClassAs:",
                "IdentifyDeepInheritedAttributeMarkedClassAs:"};
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        return new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                        "Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key",
                        keyword
                )
        );
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Arguments 0 and 1 are read directly by index, so the array must hold at least two
        // entries; the class is resolved first, so if that lookup throws, the flag is never
        // parsed.
        IClassName className = schemaPolicy.getClassName(arguments[0]);
        FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new IdentifyDeepInheritedAnnotatedClassDirective(source, lineNumber, className, flagName);
    }
}
