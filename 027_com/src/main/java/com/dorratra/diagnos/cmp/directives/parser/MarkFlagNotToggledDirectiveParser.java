/*
 * Parses a MarkNotToggled: directive, whose single argument is a flag name, into a
 * MarkFlagNotToggledDirective stamped with its source and line. FlagName converts the flag text,
 * and no other checking happens here. The help text reuses the shared flag-argument syntax key, so
 * it matches the SetFlag: hint apart from the keyword it shows.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.MarkFlagNotToggledDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class MarkFlagNotToggledDirectiveParser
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
        return "MarkNotToggled:";
    }

    /**
     * Wraps the flag-argument syntax text inside the generic expected-syntax message. The keyword
     * parameter is ignored, so the hint always names MarkNotToggled:.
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
        // The single argument goes straight to FlagName.getFlagName. Anything that call rejects
        // stops parsing before a directive is built.
        FlagName flagName = FlagName.getFlagName(arguments[0]);

        return
            new MarkFlagNotToggledDirective(
                source,
                lineNumber,
                flagName);
    }
}
