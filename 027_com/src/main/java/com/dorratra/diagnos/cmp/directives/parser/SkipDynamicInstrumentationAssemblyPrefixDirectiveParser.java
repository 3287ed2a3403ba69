/*
 * Parses SkipDynamicInstrumentationAssemblyPrefix: lines. The class schema policy converts the
 * single argument to a container prefix, which is wrapped with the source and line number in a
 * SkipDynamicInstrumentationAssemblyPrefixDirective.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipDynamicInstrumentationAssemblyPrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipDynamicInstrumentationAssemblyPrefixDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        return 1;
    }
    
    @Override
    public String getDirectiveKeyword() {
        // The keyword includes its trailing colon, as every keyword in these parsers does.
        return "SkipDynamicInstrumentationAssemblyPrefix:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_AssemblyPrefix_Argument_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // This is the same conversion SkipAssemblyPrefixDirectiveParser performs; only the
        // directive type differs, so both directives receive what getContainerPrefix produces.
        return new SkipDynamicInstrumentationAssemblyPrefixDirective(source, lineNumber, classSchemaPolicy.getContainerPrefix(arguments[0]));
    }
}
