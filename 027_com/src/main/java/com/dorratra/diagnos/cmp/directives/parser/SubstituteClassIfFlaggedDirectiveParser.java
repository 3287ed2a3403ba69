/*
 * Parses "SubstituteClassIfFlagged:" lines into a SubstituteClassIfFlaggedDirective that carries
 * the source and line number. It takes three arguments: a flag name first, then the class to be
 * replaced, then its replacement. The flag is resolved by FlagName and both class names by the
 * schema policy. Apart from the leading flag, the layout matches "SubstituteClass:".
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteClassIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class SubstituteClassIfFlaggedDirectiveParser extends AInternalDirectiveParser {
    public int getArgumentCount() { return 3; }

    public String getDirectiveKeyword() { return "SubstituteClassIfFlagged:"; }

    public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy,
                                     final String directiveKeyword,
                                     final String[] arguments,
                                     final String source,
                                     final int lineNumber)
        throws ClassFileException, DGParserException, InvalidDirectiveException {
        // The flag sits at index 0, which shifts the class names to indexes 1 and 2. An array
        // shorter than three throws ArrayIndexOutOfBoundsException.
        final FlagName flagName = FlagName.getFlagName(arguments[0]);
        final IClassName classToBeReplaced = schemaPolicy.getClassName(arguments[1]);
        final IClassName replacementClass = schemaPolicy.getClassName(arguments[2]);
        return new SubstituteClassIfFlaggedDirective(source, lineNumber, flagName, classToBeReplaced, replacementClass);
    }
}
