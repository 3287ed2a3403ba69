/*
 * Parses SkipDynamicInstrumentationClass: lines with one class-name argument. The class schema
 * policy resolves it into an IClassName, stored with the line's source and number in a
 * SkipDynamicInstrumentationClassDirective.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipDynamicInstrumentationClassDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipDynamicInstrumentationClassDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        return 1;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipDynamicInstrumentationClass:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // Reuses the class-argument syntax key that SkipClassDirectiveParser uses, with this
        // parser's own keyword inserted.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Argument_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // arguments[0] must exist; a zero-length array throws here before any directive is
        // created.
        final IClassName className = classSchemaPolicy.getClassName(arguments[0]);
        return new SkipDynamicInstrumentationClassDirective(source, lineNumber, className);
    }
}
