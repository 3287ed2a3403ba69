/*
 * Supplies the keyword 'IdentifyAllClassesAs:' for a directive whose single argument is a flag
 * name. parseDirective turns args[0] into a FlagName and wraps it, together with the source file
 * and line, in an IdentifyAllClassesDirective. No class or method name is parsed, and the help
 * text describes a flag argument.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyAllClassesDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyAllClassesDirectiveParser
    extends ASingleDirectiveParser
{
    public int getArgumentCount()
    {
        return 1;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyAllClassesAs:";
    }

    /**
     * The keyword argument is not used; help is always built from getDirectiveKeyword.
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
        // declared exceptions raised here reach DirectiveParser, which adds file and line.
        FlagName flagName =
            FlagName.getFlagName(
                args[ 0 ] );

        return( new IdentifyAllClassesDirective(
            dgFileName,
            dgLineNumber,
            flagName ));
    }
}
