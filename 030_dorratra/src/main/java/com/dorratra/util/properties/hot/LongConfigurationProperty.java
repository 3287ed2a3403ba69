package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * This class adapts the {@link ConfigurationProperty} to long values.
 */
public class LongConfigurationProperty extends ConfigurationProperty
{

	/**
	 * The basic constructor. This configuration property will be hot,
	 * and cannot be set to <code>null</code>.
	 * 
	 * @param propertyName The name of this {@link LongConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value for this {@link LongConfigurationProperty}.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public LongConfigurationProperty(
		String propertyName,
		Long defaultPropertyValue,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// Hot, null rejected, and generic description key.
		super(
			propertyName,
			defaultPropertyValue,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * This constructor is otherwise equivalent to the basic constructor.
	 * 
	 * @param propertyName The name of this {@link LongConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value of this {@link LongConfigurationProperty}.
	 * @param propertyDescriptionKey Textual description of this property.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public LongConfigurationProperty(
		String propertyName,
		Long defaultPropertyValue,
		String propertyDescriptionKey,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		super(
			propertyName,
			defaultPropertyValue,
			propertyDescriptionKey,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * This constructor is otherwise equivalent to the basic constructor.
	 * 
	 * @param propertyName The name of this {@link LongConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value of this {@link LongConfigurationProperty}.
	 * @param propertyDescriptionKey Textual description of this property.
	 * @param propertyUnitsKey Optional textual description of this property's
	 *        units.
	 * @param propertyHotStatus <code>true</code> if the property can be
	 *        changed while attached to a running process.
	 * @param propertyIsNullValid <code>true</code> if this property's value
	 *        can be set to <code>null</code>.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public LongConfigurationProperty(
		String propertyName,
		Long defaultPropertyValue,
		String propertyDescriptionKey,
		String propertyUnitsKey,
		boolean propertyHotStatus,
		boolean propertyIsNullValid,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		super(
			propertyName,
			defaultPropertyValue,
			propertyDescriptionKey,
			propertyUnitsKey,
			propertyHotStatus,
			propertyIsNullValid,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * @return An {@link Long} value of the specified trimmed string value.
	 *         If the given {@code propertyStringValue} parameter is {@code null} or
	 *         empty returns the default value.
	 * 
	 * @see com.dorratra.util.properties.hot.ConfigurationProperty#convert(String)
	 */
	@Override
	public Long convert(String propertyStringValue)
	{
		// Null or blank text falls back to the current default, e.g. "  " gives the default and "
		// 7 " gives 7. If the default is null, the result is null.
		Long convertedValue = null;
		if (propertyStringValue == null)
		{
			convertedValue = (Long) getDefaultValue();
		}
		else
		{
			String trimmed = propertyStringValue.trim();
			if (trimmed.isEmpty())
			{
				convertedValue = (Long) getDefaultValue();
			}
			else
			{
				// Text that is not a valid long throws NumberFormatException.
				convertedValue = Long.valueOf(trimmed);
			}
		}
		return convertedValue;
	}

}
