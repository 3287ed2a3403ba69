/*
 * Parses a one-argument directive accepted under two spellings, Package and Namespace. Both
 * spellings produce the same SkipDynamicInstrumentationPackageDirective, built from the package
 * name the class schema policy resolves.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipDynamicInstrumentationPackageDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipDynamicInstrumentationPackageDirectiveParser extends AAliasedDirectiveParser
{
    @Override
    public int getArgumentCount() {
        return 1;
    }
    
    @Override
    public String[] getDirectiveKeywords() {
        // A new array is returned on each call, so a caller that modifies it cannot change the
        // keywords another caller sees.
        return new String[] { "SkipDynamicInstrumentationPackage:", "SkipDynamicInstrumentationNamespace:" };
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // The keyword parameter is inserted, so the help text names whichever alias was passed in,
        // for example SkipDynamicInstrumentationNamespace:.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Package_Argument_Syntax_Key", keyword));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The keyword is not passed on, so the two aliases yield directives that differ only in
        // source, line and package.
        return new SkipDynamicInstrumentationPackageDirective(source, lineNumber, classSchemaPolicy.getPackageName(arguments[0]));
    }
}
