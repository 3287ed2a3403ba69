/*
 * Holds a flag name and a subscriber plugin name. Applying it adds a
 * SubscribeToClassTransformationBuilder tied to that flag's tracer group and records the
 * directive's source on the group. The public getters expose both values and are what
 * applyToSettings reads.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubscribeToClassTransformationBuilder;
import com.dorratra.util.validate.ValidationException;

/*
 * 
 * SubscribeToClassIfFlagged <flag name> <subscriber plugin name>
 *
 */
public class SubscribeToClassIfFlaggedDirective extends ADirective {
    private final FlagName fFlagName;
    /**
     * Kept exactly as passed in. The parser trims the plugin name, but the directive itself does
     * not.
     */
    private final String fSubscriberPluginName;

    public SubscribeToClassIfFlaggedDirective(String source, int lineNumber, FlagName flagName, String subscriberPluginName) {
        super(source, lineNumber);
        fFlagName = flagName;
        fSubscriberPluginName = subscriberPluginName;
    }

    public FlagName getFlagName() {
        return fFlagName;
    }

    public String getSubscriberPluginName() {
        return fSubscriberPluginName;
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());
        builder.addTransformation(new SubscribeToClassTransformationBuilder(tracerGroupBuilder, getSubscriberPluginName()));
        tracerGroupBuilder.setSource(getSource());
    }
}
