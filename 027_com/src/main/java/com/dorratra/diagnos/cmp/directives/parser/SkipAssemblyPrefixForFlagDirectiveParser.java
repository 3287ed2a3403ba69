/*
 * Builds a SkipAssemblyPrefixForFlagDirective from a two-argument directive line. The first
 * argument becomes a container prefix through the class schema policy, and the second is resolved
 * with FlagName.getFlagName.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAssemblyPrefixForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipAssemblyPrefixForFlagDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        // Two, because parseDirective reads arguments[0] and arguments[1]; an array shorter than
        // that throws ArrayIndexOutOfBoundsException.
        return 2;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipAssemblyPrefixForFlag:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // Unlike the single-argument prefix parser, this fills the syntax hint with the keyword
        // parameter as passed in.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_AssemblyPrefix_Flag_Arguments_Syntax_Key", keyword));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The prefix is converted before the flag name, so when both arguments are bad, the
        // failure from the prefix conversion is the one that propagates.
        final IContainerPrefix containerPrefix = classSchemaPolicy.getContainerPrefix(arguments[0]);
        return new SkipAssemblyPrefixForFlagDirective(source, lineNumber, containerPrefix, FlagName.getFlagName(arguments[1]));
    }
}
