package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * This class adapts the {@link ConfigurationProperty} to integer values
 * representing enums.
 */
public class EnumConfigurationProperty extends ConfigurationProperty
{
	/**
	 * The basic constructor. This configuration property will be hot,
	 * and cannot be set to <code>null</code>.
	 * 
	 * @param propertyName The name of this {@link EnumConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value for this {@link EnumConfigurationProperty}. The value
	 *        must be a valid index into the specified enum value array of this
	 *        property.
	 * @param propertyValidValues This {@link EnumConfigurationProperty}'s enum values in string form. There must
	 *        be at least one element in this array for a successful
	 *        construction.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 * 
	 * @throws IllegalArgumentException if there are no valid values or the
	 *         default value is not a valid index into them.
	 */
	public EnumConfigurationProperty(
		String propertyName,
		Integer defaultPropertyValue,
		String[] propertyValidValues,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// Generic description key, no units, hot, and null rejected.
		this(
			propertyName,
			defaultPropertyValue,
			propertyValidValues,
			"Hot_Property_Configuration_Property",
			null,
			true,
			false,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * This constructor is otherwise equivalent to the basic constructor.
	 * 
	 * @param propertyName The name of this {@link EnumConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value of this {@link EnumConfigurationProperty}. The value
	 *        must be a valid index into the specified enum value array.
	 * @param propertyValidValues This {@link EnumConfigurationProperty}'s enum values in string form. There must
	 *        be at least one element in this array for a successful
	 *        construction.
	 * @param propertyDescriptionKey Textual description of this property.
	 * @param feedbackChannel The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 * 
	 * @throws IllegalArgumentException if there are no valid values or the
	 *         default value is not a valid index into them.
	 */
	public EnumConfigurationProperty(
		String propertyName,
		Integer defaultPropertyValue,
		String[] propertyValidValues,
		String propertyDescriptionKey,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		this(
			propertyName,
			defaultPropertyValue,
			propertyValidValues,
			propertyDescriptionKey,
			null,
			true,
			false,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * This constructor is otherwise equivalent to the basic constructor.
	 * 
	 * @param propertyName The name of this {@link EnumConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value of this {@link EnumConfigurationProperty}. The value
	 *        must be a valid index into the specified enum value array.
	 * @param propertyValidValues This {@link EnumConfigurationProperty}'s enum values in string form. There must
	 *        be at least one element in this array for a successful
	 *        construction.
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
	 * 
	 * @throws IllegalArgumentException if there are no valid values or the
	 *         default value is not a valid index into them.
	 */
	public EnumConfigurationProperty(
		String propertyName,
		Integer defaultPropertyValue,
		String[] propertyValidValues,
		String propertyDescriptionKey,
		String propertyUnitsKey,
		boolean propertyHotStatus,
		boolean propertyIsNullValid,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// The super constructor's validation cannot catch a bad index, because the base validate
		// accepts anything; the checks below enforce it. A null array or a null default throws
		// NullPointerException here, not IllegalArgumentException.
		super(
			propertyName,
			defaultPropertyValue,
			propertyValidValues,
			propertyDescriptionKey,
			propertyUnitsKey,
			propertyHotStatus,
			propertyIsNullValid,
			feedbackChannel,
			feedbackModule,
			stringLocalizer);
		if (propertyValidValues.length == 0)
		{
			throw new IllegalArgumentException("No valid values");
		}
		int dv = defaultPropertyValue.intValue();
		// Valid indexes run from 0 to length - 1; e.g. with three values, 0, 1 and 2 pass, while
		// -1 and 3 throw.
		if (!((dv >= 0) && (dv < propertyValidValues.length)))
		{
			throw new IllegalArgumentException(
				"Invalid default value (" + dv + ")");
		}
	}


	/**
	 * @return The enum possible value index value of the specified string value.
	 * 
	 * @see com.dorratra.util.properties.hot.ConfigurationProperty#convert(String)
	 */
	@Override
	public Integer convert(String propertyStringValue)
	{
		// Matching is exact and case-sensitive after trimming, and the first equal entry wins,
		// e.g. " high " against {"low", "high"} gives 1. Null input throws NullPointerException.
		String v = propertyStringValue.trim();
		String[] validValues = getValidValues();

		for (int i = 0; i < validValues.length; i++)
		{
			if (v.equals(validValues[i]))
			{
				return Integer.valueOf(i);
			}
		}

		// Lists the choices for the error message, e.g. 'low', 'high'. Null entries appear
		// unquoted as null.
		StringBuilder validValuesList = new StringBuilder();
		String sep = "";
		for (String vv : validValues)
		{
			validValuesList.append(sep);
			if (vv != null)
			{
				validValuesList.append("'");
			}
			validValuesList.append(vv);
			if (vv != null)
			{
				validValuesList.append("'");
			}
			sep = ", ";
		}
		
		// Thrown rather than logged, so the caller decides how to report an unknown name.
		throw new IllegalArgumentException(
			getLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Hot_Property_Unrecognized_Value",
				validValuesList.toString()));
	}


	/**
	 * Converts the specified index into this configuration property's array of
	 * valid values into its string equivalent. No check is made if the
	 * specified index is out-of-bounds with respect to the bounds of the array
	 * of valid values. An {@link ArrayIndexOutOfBoundsException} will be
	 * thrown if that is the case.
	 * 
	 * @return The string value at the specified index into this property's
	 *         array of valid values.
	 * 
	 * @see com.dorratra.util.properties.hot.ConfigurationProperty#toString(Object)
	 */
	@Override
	public String toString(Object propertyStringValue)
	{
		// The value must be an Integer index. A non-Integer throws ClassCastException and an
		// out-of-range index throws ArrayIndexOutOfBoundsException. The chosen name is then
		// formatted with units.
		return toString(propertyStringValue == null ? null : getValidValues()[(Integer) propertyStringValue]);
	}

}
