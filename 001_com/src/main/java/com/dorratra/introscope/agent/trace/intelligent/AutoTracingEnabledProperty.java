/*
 * Mirrors the property into the static AutoTracingHelper.sAutoTracingEnabled flag, so the flag
 * follows every hot update.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Hot configuration property that switches automatic tracing on and off through
 * AutoTracingHelper.sAutoTracingEnabled.
 */
public class AutoTracingEnabledProperty extends BooleanConfigurationProperty {

    public AutoTracingEnabledProperty(String key, Boolean value, IModuleFeedbackChannel feedbackChannel, Module feedbackModule, IStringLocalizer localizer) {
	super(key, value, feedbackChannel, feedbackModule, localizer);
    }

    @Override
    public void set(Object newValue) {
	// The flag is written before super.set, so it changes even if the superclass step then fails;
	// a non-Boolean value fails the cast first and changes nothing.
	AutoTracingHelper.sAutoTracingEnabled = (Boolean) newValue;
	super.set(newValue);
    }

}
