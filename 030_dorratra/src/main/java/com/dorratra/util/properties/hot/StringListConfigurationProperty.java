package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds an ordered list of strings parsed from comma-separated text. Entries keep the order
 * returned by parseAndTrimList, and duplicates are not removed here.
 */
public class StringListConfigurationProperty extends ConfigurationProperty
{
	/**
	 * The basic constructor. This configuration property will be hot
	 * and it cannot be null.
	 * 
	 * @param propertyName The name of this {@link StringListConfigurationProperty}. Must not be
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
	public StringListConfigurationProperty(
		String propertyName,
		String propertyDescriptionKey,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// The default is an empty list, not null.
		super(
			propertyName,
			new ArrayList<String>(),
			propertyDescriptionKey,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}

	/**
	 * The basic constructor. This configuration property will be hot
	 * and it cannot accept null values.
	 * 
	 * @param propertyName The name of this {@link StringListConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public StringListConfigurationProperty(
		String propertyName,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		super(
			propertyName,
			new ArrayList<String>(),
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * The maximal constructor.
	 * 
	 * @param propertyName The name of this {@link StringListConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value for this {@link StringListConfigurationProperty}. May be null.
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
	public StringListConfigurationProperty(
		String propertyName,
		List defaultPropertyValue,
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
	 * Converts the specified comma-separated string representation to a list
	 * of non-empty strings.
	 * 
	 * @param propertyStringValue The string representation to be converted to its
	 *        object value.
	 */
	@Override
	public List<String> convert(String propertyStringValue)
	{
		List<String> convertedValue = new ArrayList<String>();
		String[] rawValues = StringUtils.parseAndTrimList(propertyStringValue, ",");
		// A null array yields an empty list rather than null.
		if (rawValues != null)
		{
			for (String rv : rawValues)
			{
				// skip empty strings
				if (StringUtils.isEmpty(rv))
				{
					continue;
				}

				// Trimmed here again so stored entries carry no surrounding whitespace.
				convertedValue.add(rv.trim());
			}
		}

		return convertedValue;
	}


	/**
	 * @return the value of the normal string representation.
	 * @see com.dorratra.util.properties.hot.ConfigurationProperty#toString(Object)
	 */
	@Override
	public String toString(Object propertyStringValue)
	{
		// Entries are joined with commas and wrapped in quotes, e.g. [a, b] prints as "a,b". An
		// empty or null list prints as "". Units are not applied.
		StringBuilder result = new StringBuilder();
		result.append('"');
		if (propertyStringValue != null)
		{
			Iterator i = ((List)propertyStringValue).iterator();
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
