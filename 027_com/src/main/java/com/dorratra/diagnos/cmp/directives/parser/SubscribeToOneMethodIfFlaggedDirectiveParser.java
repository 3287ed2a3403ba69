/*
 * Parses SubscribeToOneMethodIfFlagged: lines of flag, method signature and subscriber plugin into
 * a SubscribeToOneMethodIfFlaggedDirective. The flag is resolved through FlagName and the method
 * through the schema policy.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubscribeToOneMethodIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;

/*
 * Format:
 * SubscribeToOneMethodIfFlagged: <flag name> <method signature> <subscriber plugin name>
 * 
 * Example:
 * SubscribeToOneMethodIfFlagged: JDBCStatement java.awt.Canvas.paint(Ljava/awt/Graphics;)V jdbcdiagnos.jar(com.dorratra.introscope.diagnos.plugin.jdbc.JdbcDiagnosMain)
 */
public class SubscribeToOneMethodIfFlaggedDirectiveParser extends AInternalDirectiveParser {
    @Override
    public String getDirectiveKeyword() {
        return "SubscribeToOneMethodIfFlagged:";
    }

    @Override
    public int getArgumentCount() {
        // All three arguments are positional. For the sample line, arguments[1] is
        // java.awt.Canvas.paint(Ljava/awt/Graphics;)V and arguments[2] is the plugin jar
        // reference.
        return 3;
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException,
            InvalidDirectiveException {
        FlagName flagName = FlagName.getFlagName(arguments[0]);
        // Resolved with the schema policy's getMethodName, not with the
        // getMethodNameWithDescriptor call that the socket parser uses.
        IMethodName mn = schemaPolicy.getMethodName(arguments[1]);
        // Trimmed in the same way as the class-level parser trims its plugin name.
        String subscriberPluginName = arguments[2].trim();
        return new SubscribeToOneMethodIfFlaggedDirective(source, lineNumber, flagName, mn, subscriberPluginName);
    }
}
