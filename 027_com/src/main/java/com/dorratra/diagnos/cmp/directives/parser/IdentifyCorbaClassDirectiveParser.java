/*
 * Supplies the keyword 'IdentifyCorbaAs:' for a directive with one flag-name argument.
 * parseDirective converts args[0] with FlagName.getFlagName and returns an
 * IdentifyCorbaClassDirective tagged with the source file and line. Neither the schema policy nor
 * directiveType is consulted.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyCorbaClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyCorbaClassDirectiveParser
    extends ASingleDirectiveParser
{
    public int getArgumentCount()
    {
        return 1;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyCorbaAs:";
    }

    /**
     * Always describes flag-argument syntax for this parser's own keyword, whatever keyword is
     * passed in.
     */
    public ILocalizableMessage getHelpMessage(
        String keyword )
    {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Flag_Argument_Syntax_Key",
                this.getDirectiveKeyword() ));
    }

    public IDirective parseDirective(
        IClassSchemaPolicy schemaPolicy,
        String directiveType,
        String args[],
        String dgFileName,
        int dgLineNumber )
      throws ClassFileException,
        DGParserException,
        InvalidDirectiveException
    {
        // args[0] is read without a length check, so at least one argument must be present;
        // declared exceptions raised here are wrapped by DirectiveParser with the location.
        FlagName flagName =
            FlagName.getFlagName(
                args[ 0 ] );

        return( new IdentifyCorbaClassDirective(
            dgFileName,
            dgLineNumber,
            flagName ));
    }
}
