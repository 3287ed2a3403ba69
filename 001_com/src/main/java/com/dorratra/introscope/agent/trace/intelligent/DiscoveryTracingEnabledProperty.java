/*
 * A Boolean hot property whose set publishes each new value into the static volatile
 * discoveryTracingEnabled, which starts at the DeepTraceProperties default of true.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class DiscoveryTracingEnabledProperty extends BooleanConfigurationProperty {

    public static volatile boolean discoveryTracingEnabled = DeepTraceProperties.kDiscoveryTraceEnabledDefaultValue;

    public DiscoveryTracingEnabledProperty(String name, Boolean defaultValue, IModuleFeedbackChannel feedback, Module module,
                                           IStringLocalizer localizer) {
        super(name, defaultValue, feedback, module, localizer);
    }

    @Override
    public void set(Object newValue) {
        // A null value fails unboxing here.
        discoveryTracingEnabled = (Boolean) newValue;
    }
}
