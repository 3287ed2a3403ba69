/*
 * Handles SkipDynamicInstrumentationAssembly: lines, whose one argument is a container name rather
 * than a prefix. The policy's getContainerName resolves it, and the result, with source and line
 * number, becomes a SkipDynamicInstrumentationAssemblyDirective.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipDynamicInstrumentationAssemblyDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class SkipDynamicInstrumentationAssemblyDirectiveParser extends ASingleDirectiveParser
{
    @Override
    public int getArgumentCount() {
        return 1;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "SkipDynamicInstrumentationAssembly:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(final String keyword) {
        // Uses the Assembly argument syntax key, which is distinct from the AssemblyPrefix key
        // used by the prefix variant of this directive.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Assembly_Argument_Syntax_Key", this.getDirectiveKeyword()));
    }
    
    @Override
    public IDirective parseDirective(final IClassSchemaPolicy classSchemaPolicy, final String keyword, final String[] arguments, final String source, final int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        // Calling getContainerName here instead of getContainerPrefix is the only parsing
        // difference from SkipDynamicInstrumentationAssemblyPrefixDirectiveParser, apart from the
        // directive type built.
        final IContainerName containerName = classSchemaPolicy.getContainerName(arguments[0]);
        return new SkipDynamicInstrumentationAssemblyDirective(source, lineNumber, containerName);
    }
}
