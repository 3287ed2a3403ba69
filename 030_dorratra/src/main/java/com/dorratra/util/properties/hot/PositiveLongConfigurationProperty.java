package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A {@link LongConfigurationProperty} whose value must not be negative (0 is valid). The
 * constructors are those of {@link LongConfigurationProperty}.
 */
public class PositiveLongConfigurationProperty extends LongConfigurationProperty
{
	public PositiveLongConfigurationProperty(String propertyName, Long defaultPropertyValue,
		IModuleFeedbackChannel feedbackChannel, Module feedbackModule, IStringLocalizer stringLocalizer)
	{
		super(propertyName, defaultPropertyValue, feedbackChannel, feedbackModule, stringLocalizer);
	}

	public PositiveLongConfigurationProperty(String propertyName, Long defaultPropertyValue, String propertyDescriptionKey,
		IModuleFeedbackChannel feedbackChannel, Module feedbackModule, IStringLocalizer stringLocalizer)
	{
		super(propertyName, defaultPropertyValue, propertyDescriptionKey, feedbackChannel, feedbackModule, stringLocalizer);
	}

	public PositiveLongConfigurationProperty(String propertyName, Long defaultPropertyValue, String propertyDescriptionKey,
		String propertyUnitsKey, boolean propertyHotStatus, boolean propertyIsNullValid,
		IModuleFeedbackChannel feedbackChannel, Module feedbackModule, IStringLocalizer stringLocalizer)
	{
		super(propertyName, defaultPropertyValue, propertyDescriptionKey, propertyUnitsKey, propertyHotStatus,
			propertyIsNullValid, feedbackChannel, feedbackModule, stringLocalizer);
	}

	/**
	 * @return <code>true</code> if the value is not negative; a <code>null</code> value (no
	 *         value and no default) is valid, as for {@link LongConfigurationProperty}.
	 */
	@Override
	public boolean validate(Object propertyValue)
	{
		return propertyValue == null || ((Long) propertyValue).longValue() >= 0;
	}
}
