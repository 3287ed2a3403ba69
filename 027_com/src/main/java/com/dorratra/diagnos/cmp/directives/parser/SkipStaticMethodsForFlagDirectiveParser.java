/*
 * Parses a "SkipStaticMethodsForFlag:" line with a single flag-name argument into a
 * SkipStaticMethodsForFlagDirective that carries the line's source and line number. No class,
 * package or method name is read, so the schema policy goes unused. The flag text is resolved
 * through FlagName.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipStaticMethodsForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipStaticMethodsForFlagDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() { return 1; }

    public String getDirectiveKeyword() { return "SkipStaticMethodsForFlag:"; }

    /**
     * The nested flag-syntax message is filled from getDirectiveKeyword, not from the
     * directiveKeyword argument, so its text is fixed regardless of what the caller passes.
     */
    public ILocalizableMessage getHelpMessage(final String directiveKeyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Argument_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Only arguments[0] is read. An empty array throws ArrayIndexOutOfBoundsException before
        // any directive is built.
        final FlagName methodFlag = FlagName.getFlagName(arguments[0]);
        return new SkipStaticMethodsForFlagDirective(source, lineNumber, methodFlag);
    }
}
