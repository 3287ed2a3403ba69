/*
 * Turns a "SkipMethodForFlag:" line with two arguments, a flag name first and then a method name,
 * into a SkipMethodForFlagDirective. The directive is tagged with the line's source and line
 * number. The flag text is resolved through FlagName and the method text through the supplied
 * schema policy, so that policy decides how a method name must be written.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipMethodForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipMethodForFlagDirectiveParser extends ASingleDirectiveParser {
    public int getArgumentCount() { return 2; }

    public String getDirectiveKeyword() { return "SkipMethodForFlag:"; }

    /**
     * The nested syntax message is filled from getDirectiveKeyword rather than from the
     * directiveKeyword argument, so the text is the same whatever keyword the caller passes.
     */
    public ILocalizableMessage getHelpMessage(final String directiveKeyword) {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
            new FormattedLocalizableMessage("Diagnos_Parsing_Class_Argument_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The flag is resolved before the method, so any failure from the flag lookup surfaces
        // before the method text is read. An arguments array shorter than two throws
        // ArrayIndexOutOfBoundsException at the first missing index.
        final FlagName flagName = FlagName.getFlagName(arguments[0]);
        final IMethodName methodToSkip = schemaPolicy.getMethodName(arguments[1]);
        return new SkipMethodForFlagDirective(source, lineNumber, flagName, methodToSkip);
    }
}
