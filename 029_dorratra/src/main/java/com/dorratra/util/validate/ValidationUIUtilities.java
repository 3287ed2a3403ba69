package com.dorratra.util.validate;

import java.awt.Component;
import java.awt.Container;

/**
 * Validates the fields of a screen.
 */
public class ValidationUIUtilities
{
	private ValidationUIUtilities()
	{
	}

	/**
	 * Validates every child component of the container that is IValidatable, in the order of the
	 * children; the first failure is thrown. A validatable child checks its own children.
	 *
	 * @param recursive whether containers that are not validatable themselves are searched too
	 */
	public static void validateChildComponents(Container container, int validationConstraints, boolean recursive) throws ValidationException
	{
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++)
		{
			Component child = children[i];
			if (child instanceof IValidatable)
			{
				((IValidatable) child).IValidatable_validate(validationConstraints);
			}
			else if (recursive && child instanceof Container)
			{
				validateChildComponents((Container) child, validationConstraints, recursive);
			}
		}
	}

	/**
	 * @return a validatable that validates each of the given ones in turn
	 */
	public static IValidatable getCompoundValidatable(final IValidatable[] validatables)
	{
		return new IValidatable()
		{
			public void IValidatable_validate() throws ValidationException
			{
				IValidatable_validate(0);
			}

			public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
			{
				for (int i = 0; i < validatables.length; i++)
				{
					validatables[i].IValidatable_validate(validationConstraintFlags);
				}
			}
		};
	}
}
