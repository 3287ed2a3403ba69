/*
 * Parses an "InstrumentBootstrapClass:" directive into an InstrumentBootstrapClassDirective from a
 * class name and a boolean switch. The class text is resolved through the schema policy and the
 * second argument is read as a boolean. Both are then stored with the source and line number.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InstrumentBootstrapClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class InstrumentBootstrapClassDirectiveParser extends ASingleDirectiveParser {

    @Override
    public int getArgumentCount() {
        return 2;
    }

    @Override
    public String getDirectiveKeyword() {
        return "InstrumentBootstrapClass:";
    }

    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        return new FormattedLocalizableMessage(
                "Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage(
                        "Diagnos_Parsing_Class_Argument_Syntax_Key",
                        this.getDirectiveKeyword()
                )
        );
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        IClassName className = schemaPolicy.getClassName(arguments[0]);
        // Boolean.valueOf returns true only for "true" in any letter case, so "yes", "1" or a
        // misspelling all give false rather than an error.
        boolean instrumentPremain = Boolean.valueOf(arguments[1]);
        return new InstrumentBootstrapClassDirective(source,lineNumber,className, instrumentPremain);
    }
}
