/*
 * Parses InsertOnSocketIO: lines into an InsertOnSocketIODirective, taking the flag, the source
 * method with descriptor, and an optional fully qualified insertion method. When the third
 * argument is absent, a fixed table picks an insertion method on replacementClass from the source
 * signature. Any signature not in the table aborts the line with InvalidDirectiveException.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InsertOnSocketIODirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.SimpleLocalizableMessage;

/*
 * Syntax:
 * InsertOnSocketIO: <flag name> <source method> [<insertion method>]
 * Without an insertion method, the default tracer method for the source method is used.
 */
public final class InsertOnSocketIODirectiveParser extends AInternalDirectiveParser {
    /**
     * Default insertion class. Each mapped signature is this name followed by a method name and
     * descriptor.
     */
    private static String replacementClass = "com.dorratra.introscope.agent.probe.net.AgentSocketIOCustomTracer";
    @Override
    public int getArgumentCount() {
        // This count includes the optional insertion method. Because parseDirective checks
        // arguments.length, a two-argument line falls back to the default mapping.
        return 3;
    }
    
    @Override
    public String getDirectiveKeyword() {
        return "InsertOnSocketIO:";
    }
    
    @Override
    protected boolean hasFixedSyntax() {
        return false;
    }

    @Override
    public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source, int lineNumber) throws ClassFileException, DGParserException,
        InvalidDirectiveException {

        FlagName flagName = FlagName.getFlagName(arguments[0]); 
        // The replacement is resolved before the source method is parsed, so an unlisted source
        // signature fails here when no third argument is given. For example, "read()I" yields
        // replacementClass + ".read(Ljava/lang/Object;)V".
        String replacementMethodSignature =  arguments.length > 2 ? arguments[2] : getReplacementMethodSignature(arguments[1]);
        IMethodName sourceMethod = schemaPolicy.getMethodNameWithDescriptor(arguments[1]);
        FullyQualifiedMethodName insertedMethod = schemaPolicy.getFullyQualifiedMethodNameWithDescriptor( replacementMethodSignature );
        
        return new InsertOnSocketIODirective(source, lineNumber, flagName, sourceMethod, insertedMethod);
    }
    
    /*
     * Map the source method to the replacement
     */
    private String getReplacementMethodSignature(String sourceMethodSignature) throws InvalidDirectiveException {
        // Matching uses exact string equality on the name plus descriptor, so any extra text in
        // the source argument means no entry matches.
        if ("write([BII)V".equals(sourceMethodSignature)) {
            return replacementClass + ".write(Ljava/lang/Object;I)V";
        }
        if ("write([B)V".equals(sourceMethodSignature)) {
            return replacementClass + ".write(Ljava/lang/Object;[B)V";
        }
        if ("write(I)V".equals(sourceMethodSignature)) {
            return replacementClass + ".write(Ljava/lang/Object;[B)V";
        }
        if ("read([BII)I".equals(sourceMethodSignature)) {
            return replacementClass + ".read(Ljava/lang/Object;)V";
        }
        if ("read([B)I".equals(sourceMethodSignature)) {
            return replacementClass + ".read(Ljava/lang/Object;)V";
        }
        if ("read()I".equals(sourceMethodSignature)) {
            return replacementClass + ".read(Ljava/lang/Object;)V";
        }
            
        // Reached only when no entry matched. The same text serves as both the exception message
        // and its localizable message.
        String message = "Incompatible input replacement method  :" + sourceMethodSignature + ". Aborting ";            
        throw new InvalidDirectiveException(message, new SimpleLocalizableMessage(message));
    }
}
