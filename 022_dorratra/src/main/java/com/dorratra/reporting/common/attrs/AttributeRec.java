package com.dorratra.reporting.common.attrs;

import com.dorratra.reporting.common.AttributeValidationException;

import java.io.Serializable;

/**
 * One attribute of a report element: its id, the name shown for it, and its value as text (the
 * native value, as it is stored). An attribute that was never given a value is unset and shows
 * its default value.
 */
public class AttributeRec implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fId;
	private final String fDisplayName;
	private final String fTooltip;
	private final boolean fDataAttribute;
	private final String fDefaultValue;
	private String fValue;
	private int fMinFieldWidth = 60;

	/**
	 * @param dataAttribute whether the attribute is about the data shown (else about the display)
	 */
	public AttributeRec(String id, String displayName, String tooltip, boolean dataAttribute, String defaultValue)
	{
		fId = id;
		fDisplayName = displayName;
		fTooltip = tooltip;
		fDataAttribute = dataAttribute;
		fDefaultValue = defaultValue;
	}

	public String getId()
	{
		return fId;
	}

	/** the attribute's name (its id) */
	public String getName()
	{
		return fId;
	}

	public String getDisplayName()
	{
		return fDisplayName;
	}

	public String getTooltip()
	{
		return fTooltip;
	}

	public boolean isDataAttribute()
	{
		return fDataAttribute;
	}

	public int getMinFieldWidth()
	{
		return fMinFieldWidth;
	}

	public void setMinFieldWidth(int minFieldWidth)
	{
		fMinFieldWidth = minFieldWidth;
	}

	public boolean isSet()
	{
		return fValue != null;
	}

	/** forgets the value: the default shows again */
	public void unset()
	{
		fValue = null;
	}

	/** the value as stored (the default while unset) */
	public String getNativeValue()
	{
		return fValue != null ? fValue : fDefaultValue;
	}

	public void setNativeValue(String value)
	{
		fValue = value;
	}

	/** the value as the user reads it */
	public String getDisplayValue()
	{
		String value = getNativeValue();
		return value == null ? "" : value;
	}

	/**
	 * Sets the value from what the user typed.
	 *
	 * @throws AttributeValidationException if the text is no valid value of the attribute
	 */
	public void setDisplayValue(String value) throws AttributeValidationException
	{
		setNativeValue(value);
	}

	/** the value as an editor starts from */
	public String getEditableValue()
	{
		return getDisplayValue();
	}

	/** the value as an object (here the text) */
	public Object getEffectiveValue()
	{
		return getNativeValue();
	}

	public AttributeRec copy()
	{
		AttributeRec copy = new AttributeRec(fId, fDisplayName, fTooltip, fDataAttribute, fDefaultValue);
		copyValueTo(copy);
		return copy;
	}

	protected void copyValueTo(AttributeRec copy)
	{
		copy.fValue = fValue;
		copy.fMinFieldWidth = fMinFieldWidth;
	}

	protected String getDefaultValue()
	{
		return fDefaultValue;
	}

	public String toString()
	{
		return getDisplayValue();
	}
}
