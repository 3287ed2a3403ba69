/*
 * Converts an "IdentifyInheritedAs:" directive naming a class and a flag into an
 * IdentifyInheritedClassDirective. The class is resolved through the schema policy passed in and
 * the flag through FlagName, and the directive keeps the source and line number alongside them.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyInheritedClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyInheritedClassDirectiveParser extends ASingleDirectiveParser {

    @Override
    public int getArgumentCount() {
        return 2;
    }

    @Override
    public String getDirectiveKeyword() {
        return "IdentifyInheritedAs:";
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        // Quotes getDirectiveKeyword, not the keyword argument, in the class-and-flag syntax hint.
        return new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                        "Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key",
                        this.getDirectiveKeyword()
                )
        );
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Both argument slots are read directly, so at least two must be present; the schema
        // policy decides how the class text maps to an IClassName.
        IClassName className = schemaPolicy.getClassName(arguments[0]);
        FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new IdentifyInheritedClassDirective(source, lineNumber, className, flagName);
    }
}
