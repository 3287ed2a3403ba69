package com.dorratra.reporting.common.attrs;

import com.dorratra.reporting.common.AttributeValidationException;

/**
 * An attribute whose value is one of a list of choices (shown by their display names). A lenient
 * one also takes a value typed in that is not in the list.
 */
public class SelectionAttribute extends AttributeRec
{
	private static final long serialVersionUID = 1L;

	private final String[] fChoices;
	private final String[] fDisplayChoices;
	private final boolean fLenient;

	/**
	 * @param choices the values as stored
	 * @param displayChoices their display names, in the same order
	 */
	public SelectionAttribute(String id, String displayName, String tooltip, boolean dataAttribute, String defaultValue,
			String[] choices, String[] displayChoices, boolean lenient)
	{
		super(id, displayName, tooltip, dataAttribute, defaultValue);
		fChoices = choices;
		fDisplayChoices = displayChoices;
		fLenient = lenient;
	}

	public String[] getDisplayChoices()
	{
		return fDisplayChoices.clone();
	}

	public boolean isLenient()
	{
		return fLenient;
	}

	public String getDisplayValue()
	{
		String value = getNativeValue();
		for (int i = 0; i < fChoices.length; i++)
		{
			if (fChoices[i].equals(value))
			{
				return fDisplayChoices[i];
			}
		}
		return value == null ? "" : value;
	}

	public void setDisplayValue(String value) throws AttributeValidationException
	{
		for (int i = 0; i < fDisplayChoices.length; i++)
		{
			if (fDisplayChoices[i].equals(value) || fChoices[i].equals(value))
			{
				setNativeValue(fChoices[i]);
				return;
			}
		}
		if (!fLenient)
		{
			throw new AttributeValidationException(value);
		}
		setNativeValue(value);
	}

	public AttributeRec copy()
	{
		SelectionAttribute copy = new SelectionAttribute(getId(), getDisplayName(), getTooltip(), isDataAttribute(), getDefaultValue(),
				fChoices, fDisplayChoices, fLenient);
		copyValueTo(copy);
		return copy;
	}
}
