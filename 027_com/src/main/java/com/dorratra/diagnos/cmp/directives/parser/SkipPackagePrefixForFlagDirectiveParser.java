/*
 * Parses "SkipPackagePrefixForFlag:" lines into a SkipPackagePrefixForFlagDirective that carries
 * the source and line number. This keyword has a single form with no alias. It takes two
 * arguments: the package prefix first, resolved by the schema policy, and the flag name second,
 * resolved by FlagName. Argument order and help key match
 * SkipNamespacePrefixForFlagDirectiveParser, but this parser builds its own directive type.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipPackagePrefixForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipPackagePrefixForFlagDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() { return 2; }

    public String getDirectiveKeyword() { return "SkipPackagePrefixForFlag:"; }

    /**
     * The nested message uses the directiveKeyword argument, so the help text follows whatever
     * keyword the caller supplies.
     */
    public ILocalizableMessage getHelpMessage(final String directiveKeyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage("Diagnos_Parsing_PackagePrefix_Flag_Arguments_Syntax_Key", directiveKeyword));
    }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The prefix is resolved before the flag, so a prefix failure surfaces first. Arrays
        // shorter than two throw ArrayIndexOutOfBoundsException.
        final IPackagePrefix prefix = schemaPolicy.getPackagePrefix(arguments[0]);
        final FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new SkipPackagePrefixForFlagDirective(source, lineNumber, prefix, flagName);
    }
}
