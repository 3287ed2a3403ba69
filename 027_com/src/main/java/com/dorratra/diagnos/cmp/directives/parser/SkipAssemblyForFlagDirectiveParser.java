/*
 * Parses a SkipAssemblyForFlag: directive, an assembly name followed by a flag name, into a
 * SkipAssemblyForFlagDirective. The first argument is resolved as a container name through the
 * schema policy and the second becomes a FlagName, in that order. The help hint uses the
 * assembly-and-flag syntax key.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAssemblyForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipAssemblyForFlagDirectiveParser
    extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount()
    {
        return 2;
    }

    @Override
    public String getDirectiveKeyword()
    {
        return "SkipAssemblyForFlag:";
    }

    /**
     * Unlike the other help messages shown here, which insert getDirectiveKeyword(), this one
     * inserts the keyword passed in by the caller. The hint therefore shows exactly the keyword
     * text the caller supplies.
     */
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword)
    {
        return
            new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                    "Diagnos_Parsing_Assembly_Flag_Arguments_Syntax_Key",
                    keyword));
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
        // Container name first, flag second: "A F" yields container A and flag F. If the container
        // lookup throws, the flag text is never examined.
        IContainerName containerName =
            schemaPolicy.getContainerName(arguments[0]);
		FlagName flagName = FlagName.getFlagName(arguments[1]);

        return
            new SkipAssemblyForFlagDirective(
                source,
                lineNumber,
                containerName,
                flagName);
    }
}
