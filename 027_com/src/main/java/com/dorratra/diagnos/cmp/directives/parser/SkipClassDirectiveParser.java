/*
 * Parses a SkipClass: line whose single argument names a class. The class schema policy resolves
 * it into an IClassName, which is wrapped with the source and line number in a SkipClassDirective.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipClassDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipClassDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        // Only arguments[0] is read in parseDirective, so one argument is all the parse step
        // needs.
        return 1;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipClass:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Argument_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Any exception from the policy's class-name conversion propagates uncaught, and in that
        // case no directive is built.
        final IClassName className = classSchemaPolicy.getClassName(arguments[0]);
        return new SkipClassDirective(source, lineNumber, className);
    }
}
