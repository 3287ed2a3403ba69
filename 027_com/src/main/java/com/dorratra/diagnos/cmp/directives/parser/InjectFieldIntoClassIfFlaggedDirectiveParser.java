/*
 * Parses the internal "InjectFieldIntoClassIfFlagged:" directive into an
 * InjectFieldIntoClassIfFlaggedDirective from a flag name and two raw strings. It extends
 * AInternalDirectiveParser and defines no help message of its own.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InjectFieldIntoClassIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public class InjectFieldIntoClassIfFlaggedDirectiveParser extends AInternalDirectiveParser {
    @Override
    public String getDirectiveKeyword() {
        return "InjectFieldIntoClassIfFlagged:";
    }

    @Override
    public int getArgumentCount() {
        return 3;
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Only the first argument is converted; arguments 1 and 2 reach the directive as plain
        // strings, with no checking done here.
        FlagName flagName = FlagName.getFlagName(arguments[0]);
        return new InjectFieldIntoClassIfFlaggedDirective(source,lineNumber,flagName,
                arguments[1],arguments[2]);
    }
}
