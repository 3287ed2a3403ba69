/*
 * Parses SkipMethodForClass: lines naming a class and a method, and builds a
 * SkipMethodForClassDirective with the source and line number. The class schema policy resolves
 * the class through getClassName and the method through getMethodName.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipMethodForClassDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipMethodForClassDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        // The first argument is the class and the second the method; this order is fixed by the
        // indices parseDirective reads.
        return 2;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipMethodForClass:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Argument_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The class is resolved before the method, so a failure in the class conversion stops
        // parsing before the method name is looked up.
        final IClassName className = classSchemaPolicy.getClassName(arguments[0]);
        final IMethodName methodName = classSchemaPolicy.getMethodName(arguments[1]);
        return new SkipMethodForClassDirective(source, lineNumber, className, methodName);
    }
}
