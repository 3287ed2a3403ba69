package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationNoContentsException;
import com.dorratra.util.validate.ValidationUtilities;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * A combo box whose width can be given in columns like a text field's, and which, when asked to,
 * checks that something is chosen or typed.
 */
public class ExtendedJComboBox
	extends JComboBox
	implements IValidatable
{
	private static final long serialVersionUID = 8616617051213718617L;

	private final IGenericServices fGenericServices;

	private int fColumns;

	public ExtendedJComboBox(IGenericServices genericServices)
	{
		super();
		fGenericServices = genericServices;
	}

	public ExtendedJComboBox(IGenericServices genericServices, Object[] items)
	{
		super(items);
		fGenericServices = genericServices;
	}

	protected IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	/**
	 * Makes the box as wide as a text field of that many columns.
	 */
	public void setColumns(int columns)
	{
		fColumns = columns;
		revalidate();
	}

	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		if (fColumns > 0 && !isPreferredSizeSet())
		{
			int width = new JTextField(fColumns).getPreferredSize().width + size.height;
			size = new Dimension(width, size.height);
		}
		return size;
	}

	/**
	 * @return the text in the editor for an editable box, else the chosen item
	 */
	protected Object getCurrentItem()
	{
		if (isEditable())
		{
			Component editor = getEditor().getEditorComponent();
			if (editor instanceof JTextField)
			{
				return ((JTextField) editor).getText();
			}
		}
		return getSelectedItem();
	}

	public void IValidatable_validate() throws ValidationException
	{
		IValidatable_validate(0);
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
	{
		Object item = getCurrentItem();
		if (ValidationUtilities.validationRequiresContents(validationConstraintFlags)
			&& (item == null || item.toString().trim().length() == 0))
		{
			throw new ValidationNoContentsException();
		}
	}
}
