/*
 * Parses an "IdentifyMatchingClassesAs:" directive into an IdentifyMatchingClassDirective built
 * from a class-name pattern and a flag. Unlike the exact-class parsers, the pattern is kept as raw
 * text and the schema policy is never consulted, so no class lookup happens while parsing. The
 * help message uses a glob-and-flag syntax key.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyMatchingClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyMatchingClassesDirectiveParser extends ASingleDirectiveParser {

    @Override
    public int getArgumentCount() {
        return 2;
    }

    @Override
    public String getDirectiveKeyword() {
        return "IdentifyMatchingClassesAs:";
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        return new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                        "Diagnos_Parsing_Class_Glob_Flag_Arguments_Syntax_Key",
                        this.getDirectiveKeyword()
                )
        );
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // This method does not inspect the glob string; it is handed to the directive exactly as
        // written on the line.
        String glob = arguments[0];
        FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new IdentifyMatchingClassDirective(source,lineNumber,glob, flagName);
    }
}
