/*
 * Parses "SkipPackageForFlag:" lines, or their alias "SkipNamespaceForFlag:", into a
 * SkipPackageForFlagDirective that carries the source and line number. It takes two arguments: the
 * package name first and the flag name second. The package is resolved through the schema policy
 * and the flag through FlagName. The directiveKeyword argument is used only to choose the keyword
 * shown in the help text, so both aliases yield identical directives.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipPackageForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipPackageForFlagDirectiveParser extends AAliasedDirectiveParser {
    public int getArgumentCount() { return 2; }

    /**
     * Both keywords take the same two arguments in the same order, and a new array is returned on
     * each call.
     */
    public String[] getDirectiveKeywords() { return new String[] { "SkipPackageForFlag:", "SkipNamespaceForFlag:" }; }

    /**
     * The help message echoes whichever alias the caller passes, paired with the package-and-flag
     * syntax key.
     */
    public ILocalizableMessage getHelpMessage(final String directiveKeyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage("Diagnos_Parsing_Package_Flag_Arguments_Syntax_Key", directiveKeyword));
    }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The package is resolved before the flag, so a failure in the package text surfaces
        // before the flag lookup runs. An array with fewer than two entries throws
        // ArrayIndexOutOfBoundsException.
        final IPackageName packageName = schemaPolicy.getPackageName(arguments[0]);
        final FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new SkipPackageForFlagDirective(source, lineNumber, packageName, flagName);
    }
}
