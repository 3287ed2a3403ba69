package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * This class adapts the {@link ConfigurationProperty} to integer values.
 */
public class IntegerConfigurationProperty extends ConfigurationProperty
{
	/**
	 * The basic constructor. This configuration property will be hot,
	 * and cannot be set to <code>null</code>.
	 * 
	 * @param propertyName The name of this {@link IntegerConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value for this {@link IntegerConfigurationProperty}.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public IntegerConfigurationProperty(
		String propertyName,
		Integer defaultPropertyValue,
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
	 * @param propertyName The name of this {@link IntegerConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value of this {@link IntegerConfigurationProperty}.
	 * @param propertyDescriptionKey Textual description of this property.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public IntegerConfigurationProperty(
		String propertyName,
		Integer defaultPropertyValue,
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
	 * @param propertyName The name of this {@link IntegerConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value of this {@link IntegerConfigurationProperty}.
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
	public IntegerConfigurationProperty(
		String propertyName,
		Integer defaultPropertyValue,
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
	 * @return An Integer value of the specified trimmed string value.
	 * 
	 * @see com.dorratra.util.properties.hot.ConfigurationProperty#convert(String)
	 */
	@Override
	public Integer convert(String propertyStringValue)
	{
		// Trims first, so " 42 " yields 42. Null input throws NullPointerException. Non-numeric or
		// out-of-int-range text throws NumberFormatException, which is an
		// IllegalArgumentException.
		return Integer.valueOf(propertyStringValue.trim());
	}

}
