package com.dorratra.ui;

/**
 * A text field for a whole number of the long range.
 */
public class WilyLongTextField
	extends WilyIntegerTextField
{
	private static final long serialVersionUID = -1548218604806223046L;

	public WilyLongTextField(IGenericServices genericServices, int columns)
	{
		super(genericServices, columns, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	/**
	 * @return the number in the field, 0 when the text is not a number
	 */
	public long getLongValue()
	{
		Long value = getLongObjectValue();
		return value != null ? value.longValue() : 0;
	}

	/**
	 * @return the number in the field, null when the text is not a number
	 */
	public Long getLongObjectValue()
	{
		try
		{
			return Long.valueOf(getText().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public void setLongValue(long value)
	{
		setText(Long.toString(value));
	}
}
