/*
 * Parses a one-argument prefix-skip line into a SkipPackagePrefixDirective tagged with the line's
 * source and line number. The line may use either "SkipPackagePrefix:" or "SkipNamespacePrefix:".
 * The argument is resolved as a package prefix by the schema policy rather than as a full package
 * name, which separates this directive from SkipPackageDirectiveParser.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipPackagePrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipPackagePrefixDirectiveParser extends AAliasedDirectiveParser {
    public int getArgumentCount() { return 1; }

    /**
     * The two aliases map to one directive type, and parseDirective does not consult which one was
     * used.
     */
    public String[] getDirectiveKeywords() { return new String[] { "SkipPackagePrefix:", "SkipNamespacePrefix:" }; }

    /**
     * The help echoes the alias passed in, paired with the single-prefix syntax key.
     */
    public ILocalizableMessage getHelpMessage(final String directiveKeyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage("Diagnos_Parsing_PackagePrefix_Argument_Syntax_Key", directiveKeyword));
    }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // getPackagePrefix is used here, not getPackageName, so the policy's prefix rules apply to
        // this text. An empty arguments array throws ArrayIndexOutOfBoundsException.
        final IPackagePrefix prefix = schemaPolicy.getPackagePrefix(arguments[0]);
        return new SkipPackagePrefixDirective(source, lineNumber, prefix);
    }
}
