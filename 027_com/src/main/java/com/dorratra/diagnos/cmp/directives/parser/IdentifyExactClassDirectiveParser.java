/*
 * Parses an "IdentifyClassAs:" directive, which pairs one class with one flag, into an
 * IdentifyExactClassDirective. The class text goes through the schema policy's getClassName and
 * the flag text through FlagName.getFlagName, and the results plus the source location form the
 * directive. The class is final, so subclassing cannot change this mapping.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyExactClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyExactClassDirectiveParser extends ASingleDirectiveParser {

    @Override
    public int getArgumentCount() {
        return 2;
    }

    @Override
    public String getDirectiveKeyword() {
        return "IdentifyClassAs:";
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        // The help is built from getDirectiveKeyword rather than the keyword argument, so its text
        // is the same whatever the caller passes.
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
        // arguments[0] is the class and arguments[1] the flag; an array shorter than two would
        // throw ArrayIndexOutOfBoundsException at these reads.
        IClassName className = schemaPolicy.getClassName(arguments[0]);
        FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new IdentifyExactClassDirective(source, lineNumber, className, flagName);
    }
}
