/*
 * Parses "SkipNamespacePrefixForFlag:" lines into a SkipNamespacePrefixForFlagDirective that
 * carries the line's source and line number. It takes two arguments: the package prefix comes
 * first and the flag name second. That order is the reverse of SkipMethodForFlag, where the flag
 * leads. The prefix is resolved by the schema policy and the flag by FlagName. The help text uses
 * the same package-prefix-and-flag syntax key as SkipPackagePrefixForFlagDirectiveParser.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipNamespacePrefixForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipNamespacePrefixForFlagDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() { return 2; }

    public String getDirectiveKeyword() { return "SkipNamespacePrefixForFlag:"; }

    /**
     * The nested message is filled with the keyword passed in, so the help names whatever keyword
     * the caller supplies.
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
        // arguments[0] must be the prefix and arguments[1] the flag, and swapping them hands a
        // flag name to the prefix parser. The prefix is resolved first, so its failure surfaces
        // before the flag text is read.
        final IPackagePrefix prefix = schemaPolicy.getPackagePrefix(arguments[0]);
        final FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new SkipNamespacePrefixForFlagDirective(source, lineNumber, prefix, flagName);
    }
}
