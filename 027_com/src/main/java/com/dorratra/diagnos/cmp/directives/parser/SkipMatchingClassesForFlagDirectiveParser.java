/*
 * Parses SkipMatchingClassesForFlag: lines. Unlike the class-name parsers, the first argument
 * stays a raw string and never goes through the class schema policy, while the second becomes a
 * flag name via FlagName.getFlagName.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipMatchingClassesForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipMatchingClassesForFlagDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        // Index 0 is the class glob and index 1 the flag name, and parseDirective reads both
        // without checking the array length.
        return 2;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipMatchingClassesForFlag:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // Picks the Class_Glob_Flag syntax key, which is separate from the Class_Flag key used by
        // the exact-class parsers.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Glob_Flag_Arguments_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The first argument is a class-name glob, passed through unparsed
        return new SkipMatchingClassesForFlagDirective(source, lineNumber, arguments[0], FlagName.getFlagName(arguments[1]));
    }
}
