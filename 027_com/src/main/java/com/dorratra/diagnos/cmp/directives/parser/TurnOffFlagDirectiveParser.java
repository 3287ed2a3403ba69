/*
 * Parses a "TurnOff:" line with a single flag argument into a TurnOffFlagDirective that carries
 * its source and line. It mirrors the "TurnOn:" parser, differing only in keyword and directive
 * type.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TurnOffFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TurnOffFlagDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() {
        // A single entry, the flag name at index 0.
        return 1;
    }

    public String getDirectiveKeyword() {
        return "TurnOff:";
    }

    /**
     * Uses the same flag-argument syntax key as the "TurnOn:" parser, filled in with "TurnOff:".
     */
    public ILocalizableMessage getHelpMessage(String directiveKeyword) {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Argument_Syntax_Key",
                getDirectiveKeyword()
            )
        );
    }

    /**
     * The flag text is resolved through FlagName; any exception it raises propagates, and no
     * directive is built.
     */
    public IDirective parseDirective(IClassSchemaPolicy policy, String keyword, String[] arguments, String source, int line) throws ClassFileException, DGParserException, InvalidDirectiveException {
        final FlagName aFlagName = FlagName.getFlagName(arguments[0]);
        return new TurnOffFlagDirective(source, line, aFlagName);
    }
}
