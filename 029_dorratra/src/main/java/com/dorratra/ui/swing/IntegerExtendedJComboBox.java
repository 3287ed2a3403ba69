/*
 * Adds a whole-number check to the combo box's validation: the base check runs first for the
 * required-content rule, then any non-empty chosen or typed text must parse as an int.
 */
package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

/**
 * A combo box for a whole number, e.g. a port: what is chosen or typed must be one.
 */
public class IntegerExtendedJComboBox
	extends ExtendedJComboBox
{
	private static final long serialVersionUID = 2519339744452066081L;

	public IntegerExtendedJComboBox(IGenericServices genericServices)
	{
		super(genericServices);
	}

	public IntegerExtendedJComboBox(IGenericServices genericServices, Object[] items)
	{
		super(genericServices, items);
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
	{
		super.IValidatable_validate(validationConstraintFlags);
		Object item = getCurrentItem();
		String text = item == null ? "" : item.toString().trim();
		if (text.length() == 0)
		{
			// Empty text passes here, since the base check already decided whether content is
			// required.
			return;
		}
		try
		{
			Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			// Text that does not parse, including a number beyond the int range such as
			// 3000000000, fails with a message quoting the int limits.
			throw new ValidationException(new FormattedLocalizableMessage("Validation_Number_Range",
				Integer.toString(Integer.MIN_VALUE), Integer.toString(Integer.MAX_VALUE)));
		}
	}
}
