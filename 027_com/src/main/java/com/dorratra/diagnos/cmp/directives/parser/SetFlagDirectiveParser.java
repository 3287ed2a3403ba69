/*
 * Parses a SetFlag: directive, whose single argument is a flag name, into a SetFlagDirective
 * stamped with its source text and line number. FlagName converts the text, and no further checks
 * are made here. The help text shares the flag-argument syntax key with the MarkNotToggled:
 * parser, so the two hints differ only in the keyword they show.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SetFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SetFlagDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount()
    {
        return 1;
    }

    @Override
    public String getDirectiveKeyword()
    {
        return "SetFlag:";
    }

    /**
     * Wraps the flag-argument syntax text inside the generic expected-syntax message. The keyword
     * parameter is ignored, so the hint always names SetFlag:, even if the caller passes a
     * different keyword.
     */
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword)
    {
         return new FormattedLocalizableMessage(
             "Diagnos_Parsing_Expected_Syntax_Help_Message",
             new FormattedLocalizableMessage(
                 "Diagnos_Parsing_Flag_Argument_Syntax_Key",
                 getDirectiveKeyword()));
    }

    @Override
    public IDirective parseDirective(
        final IClassSchemaPolicy schemaPolicy,
        final String keyword,
        final String[] arguments,
        final String source,
        final int lineNumber)
            throws ClassFileException,
                   DGParserException,
                   InvalidDirectiveException
    {
        // Only arguments[0] is read, matching the count of 1 declared above. Whatever getFlagName
        // throws propagates to the caller.
        FlagName flagName = FlagName.getFlagName(arguments[0]);

        return
            new SetFlagDirective(
                source,
                lineNumber,
                flagName);
    }
}
