/*
 * Parses the Package and Namespace spellings of one prefix directive, both mapping to a
 * SkipDynamicInstrumentationPackagePrefixDirective. It is built from the policy's getPackagePrefix
 * conversion of the single argument, plus the source and line number.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipDynamicInstrumentationPackagePrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipDynamicInstrumentationPackagePrefixDirectiveParser extends AAliasedDirectiveParser
{
    @Override
    public int getArgumentCount() {
        return 1;
    }
    
    @Override
    public String[] getDirectiveKeywords() {
        // Each element is a full keyword with its colon: the first is the Package spelling and the
        // second the Namespace spelling.
        return new String[] { "SkipDynamicInstrumentationPackagePrefix:", "SkipDynamicInstrumentationNamespacePrefix:" };
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // Builds the PackagePrefix syntax hint around the keyword actually passed, so it names the
        // alias in use.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_PackagePrefix_Argument_Syntax_Key", keyword));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        return new SkipDynamicInstrumentationPackagePrefixDirective(source, lineNumber, classSchemaPolicy.getPackagePrefix(arguments[0]));
    }
}
