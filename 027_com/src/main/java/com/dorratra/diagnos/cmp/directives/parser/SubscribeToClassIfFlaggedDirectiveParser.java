/*
 * Parses SubscribeToClassIfFlagged: lines of a flag name followed by a subscriber plugin name into
 * a SubscribeToClassIfFlaggedDirective. The flag goes through FlagName.getFlagName, and the plugin
 * name is trimmed.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubscribeToClassIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;

/* 
 * Format:
 * SubscribeToClassIfFlagged: <flag name> <subscriber plugin name>
 * 
 * Example:
 * SubscribeToClassIfFlagged: JDBCStatement jdbcdiagnos.jar(com.dorratra.introscope.diagnos.plugin.jdbc.JdbcDiagnosMain)
 */
public class SubscribeToClassIfFlaggedDirectiveParser extends AInternalDirectiveParser {
    @Override
    public String getDirectiveKeyword() {
        return "SubscribeToClassIfFlagged:";
    }

    @Override
    public int getArgumentCount() {
        // Both arguments are required. With the sample line, arguments[0] is JDBCStatement and
        // arguments[1] is the jar name with its main class in parentheses.
        return 2;
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException,
            InvalidDirectiveException {
        FlagName flagName = FlagName.getFlagName(arguments[0]);
        // Only the plugin name is trimmed here; the flag string is handed to getFlagName as it is.
        String subscriberPluginName = arguments[1].trim();
        return new SubscribeToClassIfFlaggedDirective(source, lineNumber, flagName, subscriberPluginName);
    }
}
