package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Property to set the detailed trigger reason in a trace depending on whether the property is set or not.
 */
public class AutoTracingDetailedTriggerReasonProperty extends BooleanConfigurationProperty
{

	public AutoTracingDetailedTriggerReasonProperty(String propertyName, Boolean initialValue, IModuleFeedbackChannel outputChannel, Module module, IStringLocalizer localizer)
	{
		super(propertyName, initialValue, outputChannel, module, localizer);
	}

	@Override
	public void set(Object value)
	{
		// Updates the static flag read by useDetailedTriggerReasonInTrace before the base class
		// stores the value. A non-Boolean value throws ClassCastException before super.set runs.
		AutoTracingHelper.useDetailedTriggerReason = (Boolean) value;
		super.set(value);
	}

}
