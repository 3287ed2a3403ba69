package com.dorratra.ui;

import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationNoContentsException;
import com.dorratra.util.validate.ValidationUtilities;

import java.util.Map;

import javax.swing.JTextField;

/**
 * A text field that saves its text with the window state and, when asked to, checks that it is not
 * empty.
 */
public class WilyTextField
	extends JTextField
	implements IStateSaver, IValidatable
{
	private static final long serialVersionUID = -7296011567313860573L;

	private static final String kTextStateKey = "Text";

	private final IGenericServices fGenericServices;

	/**
	 * For subclasses that check themselves that they are given generic services.
	 */
	protected WilyTextField()
	{
		this(null, null, 0);
	}

	public WilyTextField(IGenericServices genericServices)
	{
		this(genericServices, null, 0);
	}

	public WilyTextField(IGenericServices genericServices, int columns)
	{
		this(genericServices, null, columns);
	}

	public WilyTextField(IGenericServices genericServices, String text)
	{
		this(genericServices, text, 0);
	}

	public WilyTextField(IGenericServices genericServices, String text, int columns)
	{
		super(text, columns);
		fGenericServices = genericServices;
	}

	protected IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	protected ExtendedActionMonitor getActionMonitor()
	{
		return fGenericServices.IGenericServices_getExtendedActionMonitor();
	}

	protected IStringLocalizer getStringLocalizer()
	{
		return fGenericServices.IGenericServices_getStringLocalizer();
	}

	// IStateSaver

	/**
	 * @return the key (after the prefix) of the text in the saved state; subclasses give their own, so
	 *         that fields saved under one prefix keep their texts apart
	 */
	protected String getContentsStateKey()
	{
		return kTextStateKey;
	}

	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		stateContainer.put(keyPrefix + getContentsStateKey(), getText());
	}

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		Object text = stateContainer.get(keyPrefix + getContentsStateKey());
		if (text instanceof String)
		{
			setText((String) text);
		}
	}

	// IValidatable

	public void IValidatable_validate() throws ValidationException
	{
		IValidatable_validate(0);
	}

	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
	{
		if (ValidationUtilities.validationRequiresContents(validationConstraintFlags) && getText().trim().length() == 0)
		{
			throw new ValidationNoContentsException();
		}
	}
}
