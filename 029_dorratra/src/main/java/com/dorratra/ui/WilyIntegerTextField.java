package com.dorratra.ui;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

/**
 * A text field for a whole number between a minimum and a maximum. Validation fails on text that is
 * not such a number; an empty field fails only when contents are required.
 */
public class WilyIntegerTextField
	extends WilyTextField
{
	private static final long serialVersionUID = 4244409747599208012L;

	private final long fMinimum;

	private final long fMaximum;

	public WilyIntegerTextField(IGenericServices genericServices, int columns)
	{
		this(genericServices, columns, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public WilyIntegerTextField(IGenericServices genericServices, int columns, int minimum, int maximum)
	{
		this(genericServices, columns, (long) minimum, (long) maximum);
	}

	protected WilyIntegerTextField(IGenericServices genericServices, int columns, long minimum, long maximum)
	{
		super(genericServices, columns);
		fMinimum = minimum;
		fMaximum = maximum;
		setHorizontalAlignment(RIGHT);
	}

	/**
	 * @return the number in the field, 0 when the text is not a number
	 */
	public int getIntValue()
	{
		try
		{
			return Integer.parseInt(getText().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setIntValue(int value)
	{
		setText(Integer.toString(value));
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
	{
		super.IValidatable_validate(validationConstraintFlags);
		String text = getText().trim();
		if (text.length() == 0)
		{
			return;
		}
		long value;
		try
		{
			value = Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			throw outOfRange();
		}
		if (value < fMinimum || value > fMaximum)
		{
			throw outOfRange();
		}
	}

	private ValidationException outOfRange()
	{
		return new ValidationException(new FormattedLocalizableMessage("Validation_Number_Range", Long.toString(fMinimum),
			Long.toString(fMaximum)));
	}
}
