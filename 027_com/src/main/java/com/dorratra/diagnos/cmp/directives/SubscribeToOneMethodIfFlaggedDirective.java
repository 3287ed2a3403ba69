/*
 * Works like the class-wide subscribe directive but is narrowed to one method. Applying it adds a
 * SubscribeToOneMethodTransformationBuilder built from the flag's tracer group, the method name
 * and the plugin name, then records the directive's source on the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubscribeToOneMethodTransformationBuilder;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.validate.ValidationException;

/*
 * SubscribeToOneMethodIfFlagged <flag name> <method signature> <pluginId>
 */
public class SubscribeToOneMethodIfFlaggedDirective extends ADirective {
    private final FlagName fFlagName;
    /**
     * Built by the schema policy's getMethodName from the signature argument, for example
     * java.awt.Canvas.paint(Ljava/awt/Graphics;)V.
     */
    private final IMethodName fMethodName;
    private final String fSubscriberPluginName;

    public SubscribeToOneMethodIfFlaggedDirective(String source, int lineNumber, FlagName flagName, IMethodName methodName, String subscriberPluginName) {
        super(source, lineNumber);
        fFlagName = flagName;
        fMethodName = methodName;
        fSubscriberPluginName = subscriberPluginName;
    }

    public FlagName getFlagName() {
        return fFlagName;
    }

    public IMethodName getMethodName() {
        return fMethodName;
    }

    public String getSubscriberPluginName() {
        return fSubscriberPluginName;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
        // The same group instance goes into the transformation builder and then receives the
        // source stamp.
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());
        builder.addTransformation(new SubscribeToOneMethodTransformationBuilder(tracerGroupBuilder, getMethodName(), getSubscriberPluginName()));
        tracerGroupBuilder.setSource(getSource());
    }
}
