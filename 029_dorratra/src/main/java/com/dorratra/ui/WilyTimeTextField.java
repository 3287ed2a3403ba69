package com.dorratra.ui;

/**
 * A text field for a duration (0 or more), entered in units (a number of milliseconds per unit, e.g.
 * 1000 for seconds).
 */
public class WilyTimeTextField
	extends WilyIntegerTextField
{
	private static final long serialVersionUID = 7815591015212567406L;

	private int fUnits;

	/**
	 * @param value the duration, in units
	 * @param units milliseconds per unit
	 */
	public WilyTimeTextField(IGenericServices genericServices, int value, int units, int columns)
	{
		super(genericServices, columns, 0, Integer.MAX_VALUE);
		fUnits = units;
		setIntValue(value);
	}

	public int getTimeValueInMilliseconds()
	{
		return Integer.parseInt(getText().trim()) * fUnits;
	}

	public void setTimeValueInMilliseconds(int milliseconds)
	{
		setIntValue(milliseconds / fUnits);
	}

	/**
	 * Changes the units; the field keeps the same duration, shown in the new units.
	 *
	 * @throws NumberFormatException when the text is not a number
	 */
	public void setUnits(int units)
	{
		long milliseconds = Long.parseLong(getText().trim()) * fUnits;
		fUnits = units;
		setIntValue((int) (milliseconds / units));
	}
}
