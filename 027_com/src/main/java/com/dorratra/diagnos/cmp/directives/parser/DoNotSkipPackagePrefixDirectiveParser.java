/*
 * Parses a one-argument directive that accepts either of two keywords and builds a
 * DoNotSkipPackagePrefixDirective from that argument. Neither the schema policy nor the matched
 * keyword affects the directive that is built.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.DoNotSkipPackagePrefixDirective;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class DoNotSkipPackagePrefixDirectiveParser extends AAliasedDirectiveParser {
    @Override
    public String[] getDirectiveKeywords() {
        // Both keywords lead to the same directive, so a namespace-prefix line behaves exactly
        // like a package-prefix line.
        return new String[] {"DoNotSkipPackagePrefix:", "DoNotSkipNamespacePrefix:"};
    }

    @Override
    public int getArgumentCount() {
        return 1;
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        // The help message embeds whichever keyword was matched, so the syntax hint echoes the
        // alias that was used.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage("Diagnos_Parsing_PackagePrefix_Argument_Syntax_Key", keyword));
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber)
    throws ClassFileException, DGParserException, InvalidDirectiveException {
        return new DoNotSkipPackagePrefixDirective(source, lineNumber, arguments[0]);
    }
}
