/*
 * Keeps the static clamp limit in AutoTracingClampHelper equal to this property's value, so that
 * field follows every hot update.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Hot configuration property that pushes each new value into AutoTracingClampHelper.fClampLimit.
 */
public class AutoTracingClampProperty extends PositiveIntegerConfigurationProperty {

    public AutoTracingClampProperty(String key, Integer value, IModuleFeedbackChannel feedbackChannel, Module feedbackModule, IStringLocalizer localizer) {
	super(key, value, feedbackChannel, feedbackModule, localizer);
    }

    @Override
    public void set(Object newValue) {
	// The field is written before super.set; a value that is not an Integer fails the cast here,
	// before the superclass sees it.
	AutoTracingClampHelper.fClampLimit = (Integer) newValue;
	super.set(newValue);
    }

}
