package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds a set of strings parsed from comma-separated text; the order of entries is not kept.
 */
public class StringSetConfigurationProperty extends ConfigurationProperty
{
	/**
	 * The basic constructor. This configuration property will be hot
	 * and it cannot be null.
	 * 
	 * @param propertyName The name of this {@link StringSetConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param propertyDescriptionKey Will be used in configuration property logs
	 *        to describe the property.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public StringSetConfigurationProperty(
		String propertyName,
		String propertyDescriptionKey,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// The default is an empty set, not null.
		super(
			propertyName,
			new HashSet<String>(),
			propertyDescriptionKey,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}

	/**
	 * The basic constructor. This configuration property will be hot
	 * and it cannot accept null values.
	 * 
	 * @param propertyName The name of this {@link StringSetConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public StringSetConfigurationProperty(
		String propertyName,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		super(
			propertyName,
			new HashSet<String>(),
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * The maximal constructor.
	 * 
	 * @param propertyName The name of this {@link StringSetConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value for this {@link StringSetConfigurationProperty}. May be null.
	 * @param propertyDescriptionKey Will be used in configuration property logs
	 *        to describe the property.
	 * @param propertyUnitsKey Optional textual description of this property's
	 *        units.
	 * @param propertyHotStatus <code>true</code> if the property can be
	 *        changed while attached to a running process.
	 * @param propertyIsNullValid <code>true</code> if this property's value
	 *        can be set to null.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public StringSetConfigurationProperty(
		String propertyName,
		Set defaultPropertyValue,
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
	 * Converts the specified comma-separated string representation to a set
	 * of strings.
	 * 
	 * @param propertyStringValue The string representation to be converted to its
	 *        object value.
	 */
	@Override
	public Set<String> convert(String propertyStringValue)
	{
		// A null or empty input still returns a set, never null, as long as parseAndTrimListToSet
		// returns one.
		Set<String> convertedValue = new HashSet<String>();
		Set<String> rawValues = StringUtils.parseAndTrimListToSet(propertyStringValue, ",");
		for (String rawValue : rawValues)
		{
			// Entries equal after trimming collapse into one element.
			String rv = rawValue.trim();
			convertedValue.add(rv);
		}
		return convertedValue;
	}


	/**
	 * Converts this property's string value into its string representation.
	 * 
	 * @return the String representation of this property's contained {@link String} entries.
	 * 
	 * @see com.dorratra.util.properties.hot.ConfigurationProperty#toString(Object)
	 */
	@Override
	public String toString(Object propertyStringValue)
	{
		// HashSet order is unspecified, so the printed order may differ from the input. An empty
		// or null set prints as "". Units are not applied.
		StringBuilder result = new StringBuilder();
		result.append('"');
		if (propertyStringValue != null)
		{
			Iterator i = ((Set)propertyStringValue).iterator();
			String sep = "";
			while (i.hasNext())
			{
				result.append(sep);
				sep = ",";
				result.append(i.next());
			}
		}
		result.append('"');
		return result.toString();
	}

}
