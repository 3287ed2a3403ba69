/*
 * Parses a one-argument directive, under either a namespace or a package spelling of its keyword,
 * into an IncludeIntelligentInstrumentationPackagePrefixDirective. The single argument is resolved
 * by the schema policy's getPackagePrefix, so how prefix text is interpreted depends on the policy
 * passed in. The help message quotes whichever alias the caller passes.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IncludeIntelligentInstrumentationPackagePrefixDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IncludeIntelligentInstrumentationPackagePrefixDirectiveParser extends AAliasedDirectiveParser {

    @Override
    public int getArgumentCount() {
        return 1;
    }

    @Override
    public String[] getDirectiveKeywords() {
        // Two spellings of one directive; parseDirective ignores which was used, so both give the
        // same result.
        return new String[]{"IncludeIntelligentInstrumentationNamespacePrefix:",
                "IncludeIntelligentInstrumentationPackagePrefix:"};
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        return new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                        "Diagnos_Parsing_PackagePrefix_Argument_Syntax_Key",
                        keyword
                )
        );
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Only arguments[0] is read; any extra entries in the array are ignored here.
        IPackagePrefix prefix = schemaPolicy.getPackagePrefix(arguments[0]);
        return new IncludeIntelligentInstrumentationPackagePrefixDirective(source,lineNumber,prefix);
    }
}
