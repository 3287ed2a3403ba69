/*
 * Parses SkipIfInheritedForFlag: lines into a SkipIfInheritedForFlagDirective with the source and
 * line number. The class name is resolved by the class schema policy and the flag name by
 * FlagName.getFlagName.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipIfInheritedForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipIfInheritedForFlagDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        // parseDirective reads indices 0 and 1, and it ignores any elements beyond those.
        return 2;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipIfInheritedForFlag:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Parsing matches SkipClassForFlagDirectiveParser up to the directive type. The class is
        // resolved before the flag, so a bad class name is what fails first.
        final IClassName className = classSchemaPolicy.getClassName(arguments[0]);
        return new SkipIfInheritedForFlagDirective(source, lineNumber, className, FlagName.getFlagName(arguments[1]));
    }
}
