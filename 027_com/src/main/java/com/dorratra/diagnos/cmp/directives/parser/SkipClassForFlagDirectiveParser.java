/*
 * Parses SkipClassForFlag: lines with two arguments into a SkipClassForFlagDirective that also
 * records the source and line number. The class name is resolved through the class schema policy
 * and the flag name through FlagName.getFlagName.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipClassForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipClassForFlagDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        return 2;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipClassForFlag:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // Shares the class-and-flag syntax key with SkipIfInheritedForFlagDirectiveParser, filled
        // with this parser's own keyword.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The class name is resolved first, so if that conversion fails, the flag name is never
        // looked up.
        final IClassName className = classSchemaPolicy.getClassName(arguments[0]);
        return new SkipClassForFlagDirective(source, lineNumber, className, FlagName.getFlagName(arguments[1]));
    }
}
