/*
 * Parses a one-argument package-skip line into a SkipPackageDirective that carries the line's
 * source and line number. The line may use either of two keywords, "SkipPackage:" or
 * "SkipNamespace:". Both keywords produce the same directive type, because parseDirective never
 * inspects directiveKeyword. The package text is resolved through the schema policy.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipPackageDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipPackageDirectiveParser extends AAliasedDirectiveParser {
    public int getArgumentCount() { return 1; }

    /**
     * A new two-element array is built on each call, and each entry is an alias for the same
     * directive.
     */
    public String[] getDirectiveKeywords() { return new String[] { "SkipPackage:", "SkipNamespace:" }; }

    /**
     * The alias passed in is echoed in the help, so a user who wrote "SkipNamespace:" sees that
     * keyword in the message.
     */
    public ILocalizableMessage getHelpMessage(final String directiveKeyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage("Diagnos_Parsing_Package_Argument_Syntax_Key", directiveKeyword));
    }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Exactly one argument is read. An empty arguments array throws
        // ArrayIndexOutOfBoundsException.
        final IPackageName packageName = schemaPolicy.getPackageName(arguments[0]);
        return new SkipPackageDirective(source, lineNumber, packageName);
    }
}
