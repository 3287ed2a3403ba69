/*
 * Parses SkipMatchingClasses: lines that have exactly one argument, a class glob, into a
 * SkipMatchingClassesDirective. The glob is passed through unchanged and only becomes a matcher
 * when the directive is applied.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipMatchingClassesDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipMatchingClassesDirectiveParser extends ASingleDirectiveParser {
    @Override
    public int getArgumentCount() {
        return 1;
    }

    @Override
    public String getDirectiveKeyword() {
        return "SkipMatchingClasses:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        // Unlike the other parsers here, this one uses getDirectiveKeyword() rather than the
        // keyword argument. As a result, the help text always shows SkipMatchingClasses: whatever
        // keyword is passed in.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage("Diagnos_Parsing_Class_Argument_Syntax_Key", getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException,
            InvalidDirectiveException {

        // Neither this parser nor the directive trims the pattern.
        String glob = arguments[0];
        return new SkipMatchingClassesDirective(source, lineNumber, glob);
    }
}
