/*
 * Parses a directive written with either 'IdentifyAnnotatedClassAs:' or
 * 'IdentifyAttributeMarkedClassAs:', each followed by a class name and then a flag name. Either
 * spelling builds the same IdentifyAnnotatedClassDirective, and the matched keyword arrives as
 * directiveType without changing the result. Unlike the single-keyword parsers here, its help
 * message is built from the keyword the user actually wrote.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyAnnotatedClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyAnnotatedClassDirectiveParser
    extends AAliasedDirectiveParser
{
    public int getArgumentCount()
    {
        return 2;
    }

    public String[] getDirectiveKeywords()
    {
        return new String[]
        {
            "IdentifyAnnotatedClassAs:",
            "IdentifyAttributeMarkedClassAs:"
        };
    }

    /**
     * Uses the passed keyword so the help shows whichever alias was written, for example
     * 'IdentifyAttributeMarkedClassAs:' rather than the first entry.
     */
    public ILocalizableMessage getHelpMessage(
        String keyword )
    {
        return new FormattedLocalizableMessage(
            "Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key",
                keyword ));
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
        // The class name comes first and is resolved through the schema policy; args must hold at
        // least two entries, since nothing here checks the length.
        IClassName className =
            schemaPolicy.getClassName(
                args[ 0 ] );

        FlagName flagName =
            FlagName.getFlagName(
                args[ 1 ] );

        return( new IdentifyAnnotatedClassDirective(
            dgFileName,
            dgLineNumber,
            className,
            flagName ));
    }
}
