/*
 * Turns an "IdentifyDeepInheritedAs:" directive line, holding a class argument and a flag
 * argument, into an IdentifyDeepInheritedClassDirective. parseDirective resolves the class name
 * through the supplied schema policy and the flag through FlagName, then records both with the
 * directive's source and line number.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyDeepInheritedClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class IdentifyDeepInheritedClassDirectiveParser extends ASingleDirectiveParser {

    @Override
    public int getArgumentCount() {
        return 2;
    }

    @Override
    public String getDirectiveKeyword() {
        return "IdentifyDeepInheritedAs:";
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        // The keyword parameter is ignored, so the help text always quotes the single fixed
        // keyword from getDirectiveKeyword.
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
        // At least two arguments are required because both indexes are read directly; the class
        // name is resolved first, so a failure there skips the flag lookup entirely.
        IClassName className = schemaPolicy.getClassName(arguments[0]);
        FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new IdentifyDeepInheritedClassDirective(source, lineNumber, className, flagName);
    }
}
