/*
 * Keeps an on/off value as the text "true" or "false"; typed text is checked, ignoring case, and
 * stored in lower case, and getEffectiveValue gives a Boolean.
 */
package com.dorratra.reporting.common.attrs;

import com.dorratra.reporting.common.AttributeValidationException;

/**
 * An attribute that is on or off ("true" or "false").
 */
public class BooleanAttribute extends AttributeRec
{
	private static final long serialVersionUID = 1L;

	public BooleanAttribute(String id, String displayName, String tooltip, boolean dataAttribute, boolean defaultValue)
	{
		super(id, displayName, tooltip, dataAttribute, String.valueOf(defaultValue));
	}

	public boolean getBooleanValue()
	{
		// Any stored text other than "true" in some case, null included, reads as false.
		return Boolean.parseBoolean(getNativeValue());
	}

	public void setBooleanValue(boolean value)
	{
		setNativeValue(String.valueOf(value));
	}

	public void setDisplayValue(String value) throws AttributeValidationException
	{
		// Null or any other word is refused, so "TRUE" is stored as "true" but "yes" throws.
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
		{
			throw new AttributeValidationException(value);
		}
		setNativeValue(value.toLowerCase());
	}

	public Object getEffectiveValue()
	{
		return Boolean.valueOf(getBooleanValue());
	}

	public AttributeRec copy()
	{
		BooleanAttribute copy = new BooleanAttribute(getId(), getDisplayName(), getTooltip(), isDataAttribute(), Boolean.parseBoolean(getDefaultValue()));
		copyValueTo(copy);
		return copy;
	}
}
