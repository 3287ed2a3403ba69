/*
 * Turns a SkipAssemblyPrefix: directive line with one argument into a SkipAssemblyPrefixDirective.
 * The class schema policy converts that argument to a container prefix, and the result is tagged
 * with its source and line number.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAssemblyPrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipAssemblyPrefixDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        // Matches the single index read in parseDirective, which uses only arguments[0], so a
        // zero-length array there would throw ArrayIndexOutOfBoundsException.
        return 1;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipAssemblyPrefix:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // The inner syntax message is filled from the fixed keyword returned by
        // getDirectiveKeyword, not from the keyword parameter.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_AssemblyPrefix_Argument_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        return new SkipAssemblyPrefixDirective(source, lineNumber, classSchemaPolicy.getContainerPrefix(arguments[0]));
    }
}
