package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds a set of InetAddress values parsed from a comma-separated list of host names or addresses.
 */
public class HostSetConfigurationProperty extends ConfigurationProperty
{
	/**
	 * The basic constructor. This configuration property will be hot
	 * and it cannot be null.
	 * 
	 * @param propertyName The name of this {@link HostSetConfigurationProperty}. Must not be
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
	public HostSetConfigurationProperty(
		String propertyName,
		String propertyDescriptionKey,
		IModuleFeedbackChannel feedbackChannel,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// The default is an empty set, so an unset property holds no hosts.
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
	 * @param propertyName The name of this {@link HostSetConfigurationProperty}. Must not be
	 *        <code>null</code>.
	 * @param defaultPropertyValue The default value for this {@link HostSetConfigurationProperty}. May be null.
	 * @param propertyDescriptionKey Will be used in configuration property logs
	 *        to describe the property.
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
	public HostSetConfigurationProperty(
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
	 * of host addresses. Entries that cannot be resolved are skipped with a
	 * warning.
	 * 
	 * @param propertyStringValue The string representation to be converted to its
	 *        object value.
	 */
	@Override
	public Set<InetAddress> convert(String propertyStringValue)
	{
		// Entries that cannot be resolved, or whose lookup is forbidden, are dropped after a
		// warning, so the result may be smaller than the input or empty. InetAddress.getByName may
		// block on a name lookup.
		Set<InetAddress> convertedValue = new HashSet<InetAddress>();
		Set<String> rawValues = StringUtils.parseAndTrimListToSet(propertyStringValue, ",");
		for (String rawValue : rawValues)
		{
			// Duplicate names already collapse in the string set; different names resolving to the
			// same address collapse again in the result.
			String rv = rawValue.trim();
			try
			{
				convertedValue.add(InetAddress.getByName(rv));
			}
			catch (UnknownHostException e)
			{
				if (!isSilent())
				{
					getFeedback().warn(formatLocalizedMessage(
						"Hot_Property_Invalid_Message",
						e.getLocalizedMessage(),
						rv));
				}
			}
			catch (SecurityException e)
			{
				if (!isSilent())
				{
					getFeedback().warn(formatLocalizedMessage(
						"Hot_Property_Invalid_Message",
						e.getLocalizedMessage(),
						rv));
				}
			}
		}
		return convertedValue;
	}


	/**
	 * Converts this property's value into its corresponding string representation.
	 * 
	 * @return the String representation of this property's contained {@link InetAddress} entries.
	 * 
	 * @see com.dorratra.util.properties.hot.ConfigurationProperty#toString(Object)
	 */
	@Override
	public String toString(Object propertyStringValue)
	{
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
				// Prints host names rather than the text given, so getHostName may do a reverse
				// lookup for numeric entries. The quoted form bypasses toString(String), so no
				// units are added.
				result.append(((InetAddress) i.next()).getHostName());
			}
		}
		result.append('"');
		return result.toString();
	}

}
