/*
 * Parses an "IdentifyFlagAs:" directive, which relates one flag to another, into an
 * IdentifyFlagDirective. Unlike the class-based parsers it never consults the schema policy: both
 * arguments go through FlagName.getFlagName. The help message uses a flag-and-flag syntax key.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyFlagDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyFlagDirectiveParser extends ASingleDirectiveParser {
    @Override
    public int getArgumentCount() {
        return 2;
    }

    @Override
    public String getDirectiveKeyword() {
        return "IdentifyFlagAs:";
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        return new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                        "Diagnos_Parsing_Flag_Flag_Arguments_Syntax_Key",
                        this.getDirectiveKeyword()
                )
        );
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Order matters: arguments[0] becomes the matching flag and arguments[1] the flag name,
        // and they reach the directive constructor in that order, so swapping the arguments on the
        // directive line swaps their roles.
        FlagName matchingFlagName = FlagName.getFlagName(arguments[0]);
        FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new IdentifyFlagDirective(source,lineNumber,matchingFlagName, flagName);

    }
}
