package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds a set of Integer values parsed from a comma-separated list.
 */
public class IntegerSetConfigurationProperty extends ConfigurationProperty
{
	/**
	 * The basic constructor. This configuration property will be hot
	 * and it cannot be null.
	 * 
	 * @param propertyName The name of this {@link IntegerSetConfigurationProperty}. Must not be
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
	public IntegerSetConfigurationProperty(
		String propertyName,
		String propertyDescriptionKey,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// The default is an empty set, not null.
		super(
			propertyName,
			new HashSet(),
			propertyDescriptionKey,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * The maximal constructor.
	 * 
	 * @param propertyName The name of this {@link IntegerSetConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value for this {@link IntegerSetConfigurationProperty}. May be null.
	 * @param propertyDescriptionKey Textual description of this property.
	 * @param propertyUnitsKey Optional textual description of this property's
	 *        units.
	 * @param propertyHotStatus <code>true</code> if the property can be
	 *        changed while running.
	 * @param propertyIsNullValid <code>true</code> if this property's value
	 *        can be set to null.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public IntegerSetConfigurationProperty(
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
	 * of integers. Entries that are not numbers are skipped with a warning.
	 * 
	 * @param propertyStringValue The string representation to be converted to its
	 *        object value.
	 */
	@Override
	public Set<Integer> convert(String propertyStringValue)
	{
		// Non-numeric entries are dropped after a warning and duplicates collapse, e.g. "1, x, 2,
		// 1" gives {1, 2} with one warning for x. Different spellings of one number, such as "01"
		// and "1", become a single element.
		Set<Integer> convertedValue = new HashSet<Integer>();
		Set<String> rawValues = StringUtils.parseAndTrimListToSet(propertyStringValue, ",");
		for (String rawValue : rawValues)
		{
			String rv = rawValue.trim();
			try
			{
				convertedValue.add(Integer.valueOf(rv));
			}
			catch (NumberFormatException e)
			{
				if (!isSilent())
				{
					getFeedback().warn(formatLocalizedMessage(
						"Hot_Property_Invalid_Message",
						e.getMessage(),
						rv));
				}
			}
		}
		return convertedValue;
	}


	/**
	 * Converts this property's value into its corresponding string representation.
	 * 
	 * @return the String representation of this property's contained {@link Integer} entries.
	 * 
	 * @see com.dorratra.util.properties.hot.ConfigurationProperty#toString(Object)
	 */
	@Override
	public String toString(Object propertyStringValue)
	{
		// HashSet order is unspecified, so the text may list entries in a different order than the
		// input. An empty or null set prints as "". Units are not applied.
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
