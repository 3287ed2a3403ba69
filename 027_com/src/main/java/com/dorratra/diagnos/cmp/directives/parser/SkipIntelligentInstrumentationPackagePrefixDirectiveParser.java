/*
 * Parses the intelligent-instrumentation package-prefix directive, accepted under a Package and a
 * Namespace spelling. The one argument goes through the policy's getPackagePrefix, and the result,
 * with source and line number, becomes a SkipIntelligentInstrumentationPackagePrefixDirective.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipIntelligentInstrumentationPackagePrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipIntelligentInstrumentationPackagePrefixDirectiveParser extends AAliasedDirectiveParser
{
    @Override
    public int getArgumentCount() {
        return 1;
    }
    
    @Override
    public String[] getDirectiveKeywords() {
        return new String[] { "SkipIntelligentInstrumentationPackagePrefix:", "SkipIntelligentInstrumentationNamespacePrefix:" };
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // Uses the same PackagePrefix syntax key as the dynamic-instrumentation prefix parser,
        // filled with the alias passed in.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_PackagePrefix_Argument_Syntax_Key", keyword));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // This is the same conversion call the dynamic-instrumentation variant makes; only the
        // directive class differs.
        return new SkipIntelligentInstrumentationPackagePrefixDirective(source, lineNumber, classSchemaPolicy.getPackagePrefix(arguments[0]));
    }
}
