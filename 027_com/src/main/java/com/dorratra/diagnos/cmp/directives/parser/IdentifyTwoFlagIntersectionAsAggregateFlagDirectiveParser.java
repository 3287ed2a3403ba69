/*
 * Parses an "IdentifyTwoFlagIntersectionAsAggregateFlag:" directive, which takes three flag names,
 * into an IdentifyTwoFlagIntersectionAsAggregateFlagDirective. Each argument goes through
 * FlagName.getFlagName, and the schema policy is not used. The first two flags are the inputs and
 * the third names the aggregate, and they reach the directive constructor in that order.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyTwoFlagIntersectionAsAggregateFlagDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyTwoFlagIntersectionAsAggregateFlagDirectiveParser extends ASingleDirectiveParser {
    @Override
    public int getArgumentCount() {
        return 3;
    }

    @Override
    public String getDirectiveKeyword() {
        return "IdentifyTwoFlagIntersectionAsAggregateFlag:";
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        // Shares the two-flags-plus-aggregate syntax key with the union and xor parsers; only the
        // quoted keyword differs.
        return new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                        "Diagnos_Parsing_2Flags_Flag_Arguments_Syntax_Key",
                        this.getDirectiveKeyword()
                )
        );
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Three arguments are read by index, so the array must hold at least three; the flags are
        // resolved left to right, and if one lookup throws, the later ones are not attempted.
        FlagName flagName1 = FlagName.getFlagName(arguments[0]);
        FlagName flagName2 = FlagName.getFlagName(arguments[1]);
        FlagName aggregateFlagName = FlagName.getFlagName(arguments[2]);
        return new IdentifyTwoFlagIntersectionAsAggregateFlagDirective(source, lineNumber, flagName1, flagName2, aggregateFlagName);

    }
}
