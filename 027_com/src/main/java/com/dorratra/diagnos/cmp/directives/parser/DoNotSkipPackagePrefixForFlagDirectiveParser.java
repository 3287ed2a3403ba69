/*
 * Parses DoNotSkipPackagePrefixForFlag: lines that have two arguments, the package prefix first
 * and the flag name second, into a DoNotSkipPackagePrefixForFlagDirective. The flag argument is
 * resolved through FlagName.getFlagName before the directive is built.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.DoNotSkipPackagePrefixForFlagDirective;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class DoNotSkipPackagePrefixForFlagDirectiveParser extends ASingleDirectiveParser {
    @Override
    public int getArgumentCount() {
        // The argument order is prefix then flag, the reverse of the flag-first subscribe
        // directives. For example, "com.foo MyFlag" gives prefix com.foo and flag MyFlag.
        return 2;
    }

    @Override
    public String getDirectiveKeyword() {
        return "DoNotSkipPackagePrefixForFlag:";
    }
    
    @Override
    public ILocalizableMessage getHelpMessage(String keyword) {
        // The help text places the passed-in keyword inside the prefix-and-flag syntax message.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
                new FormattedLocalizableMessage("Diagnos_Parsing_PackagePrefix_Flag_Arguments_Syntax_Key", keyword));
    }
    
    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException,
            InvalidDirectiveException {
        FlagName flagName = FlagName.getFlagName(arguments[1]);
        return new  DoNotSkipPackagePrefixForFlagDirective(source, lineNumber, arguments[0], flagName);
    }
}
