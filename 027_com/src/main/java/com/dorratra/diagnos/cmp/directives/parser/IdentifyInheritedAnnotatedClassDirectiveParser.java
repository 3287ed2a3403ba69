/*
 * Parses a two-argument directive that accepts either of two keyword spellings and produces an
 * IdentifyInheritedAnnotatedClassDirective from a class name and a flag name. The class argument
 * is resolved by the schema policy handed to parseDirective, and the flag argument by FlagName.
 * Both travel with the directive's source and line number. Because getHelpMessage echoes the
 * caller's keyword, the help text matches the alias in use.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyInheritedAnnotatedClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class IdentifyInheritedAnnotatedClassDirectiveParser extends AAliasedDirectiveParser {

    @Override
    public int getArgumentCount() {
        return 2;
    }

    @Override
    public String[] getDirectiveKeywords() {
        // Either spelling selects this parser, and parseDirective ignores which one was used.
        return new String[]{"IdentifyInheritedAnnotatedClassAs:",
                "IdentifyInheritedAttributeMarkedClassAs:"};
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
        // Two arguments are read by index, class first; an exception from class resolution leaves
        // the flag unparsed.
        IClassName className = schemaPolicy.getClassName(arguments[0]);
        FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new IdentifyInheritedAnnotatedClassDirective(source, lineNumber, className, flagName);
    }
}
