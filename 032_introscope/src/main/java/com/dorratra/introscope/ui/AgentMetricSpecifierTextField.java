package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.util.validate.RegexValidationException;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationInvalidContentFormatException;
import com.dorratra.wilyassert.Assertion;

/** A text field that manages an AgentMetricSpecifier value. */
public class AgentMetricSpecifierTextField extends WilyTextField
{
	/** Serial version UID for preventing compiler warnings. */
	 private static final long serialVersionUID = -7242170484640284386L;
	
	/** A text field that manages an AgentMetricSpecifier value. */
	protected AgentMetricSpecifierTextField()
	{
		// Every instance needs IGenericServices, so this constructor only asserts as unimplemented
		// instead of building a field without them.
		Assertion.unimplemented("Must at least specify GenericServices");
	}

	/** A text field that manages an AgentMetricSpecifier value.
	 * 
	 * @param genericServices
	 * 	the set of common services used by this text field
	 */
	public AgentMetricSpecifierTextField(IGenericServices genericServices)
	{
		super(genericServices);
	}

	/** A text field that manages an AgentMetricSpecifier value.
	 * 
	 * @param genericServices
	 *            the set of common services used by this text field
	 * @param initialValue
	 *            the initial AgentMetricSpecifier for the field
	 */
	public AgentMetricSpecifierTextField(IGenericServices genericServices, AgentMetricSpecifier initialValue)
	{
		super(genericServices);
		// The initial value is applied after the base field is built; a null initial value leaves
		// the field's text null.
		setAgentMetricSpecifierValue(initialValue);
	}

	/** A text field that manages an AgentMetricSpecifier value.
	 * 
	 * @param genericServices
	 *            the set of common services used by this text field
	 * @param initialValue
	 *            the initial AgentMetricSpecifier for the field
	 * @param columns
	 *            the number of columns wide to display the field
	 */
	public AgentMetricSpecifierTextField(IGenericServices genericServices, AgentMetricSpecifier initialValue, int columns)
	{
		super(genericServices, columns);
		setAgentMetricSpecifierValue(initialValue);
	}

    /** The key used to write and read the contents of this field to state. */
    private static final String kWilyAgentMetricSpecifierTextFieldContentsStateKey = "WilyAgentMetricSpecifierTextField_Contents";

	/**
	 * @see com.dorratra.ui.WilyTextField#getContentsStateKey()
	 */
	protected String getContentsStateKey()
	{
		return kWilyAgentMetricSpecifierTextFieldContentsStateKey;
	}

	/**
	 * @see com.dorratra.ui.WilyTextField#getObjectValue()
	 */
	public Object getObjectValue()
	{
		try
		{
			return getAgentMetricSpecifierValue();
		}
		catch (BadlyFormedNameException e)
		{
			// getObjectValue cannot throw a checked exception, so text that does not parse is
			// reported through an assertion and returns null.
			Assertion.wilyAssert(e.getMessage());
			return null;
		}
	}

	/**
	 * @see com.dorratra.ui.WilyTextField#setObjectValue(java.lang.Object)
	 */
	public void setObjectValue(Object value)
	{
		// Checked only when assertions are enabled; otherwise another type fails at the cast, and
		// null passes through and clears the field.
		assert value instanceof AgentMetricSpecifier;

		setAgentMetricSpecifierValue((AgentMetricSpecifier) value);
	}

	/**
	 * Gets the AgentMetricSpecifier value currently entered in this text field.
	 * 
	 * @return the AgentMetricSpecifier value currently entered in this text field.
	 * @throws BadlyFormedNameException
	 */
	public AgentMetricSpecifier getAgentMetricSpecifierValue() throws BadlyFormedNameException
	{
		String text = getText();
		if (text == null)
		{
		    // Null text is parsed as an empty string, so the specifier constructor never receives
		    // null.
		    text = new String();
		}
		return new AgentMetricSpecifier(text);
	}

	/**
	 * Sets the AgentMetricSpecifier to show in this text field.
	 * 
	 * @param ams
	 *            the AgentMetricSpecifier to to show in this text field
	 */
	public void setAgentMetricSpecifierValue(AgentMetricSpecifier ams)
	{
		// The field shows the attribute specifier URL, which getAgentMetricSpecifierValue parses
		// back into a specifier.
		setText(ams == null ? null : ams.getAttributeSpecifierURL());
	}

	/**
	 * Sets the AgentMetricSpecifier to show in this text field to display this exact Metric.
	 * 
	 * @param m
	 *            the Metric to show in this text field
	 */
	public void setFromMetric(Metric m)
	{
		try
		{
			// A null metric clears the field; the catch below handles only metrics whose agent
			// metric cannot be expressed as a specifier.
			setAgentMetricSpecifierValue(m == null ? null : new AgentMetricSpecifier(m.getAgentMetric()));
		}
		catch (BadlyFormedNameException e)
		{
			// if the metric can't be turned into a specifier, set to "match none"
			setAgentMetricSpecifierValue(m == null ? null : AgentMetricSpecifier.getMatchNoneAgentMetricSpecifier());
		}
	}

	/**
	 * Validates this field by making sure that it can reprenset a AMS without throwing a BadlyFormedNameException.
	 * 
	 * @param validationConstraints
	 *            flags to dictate which content validations should be conducted.
	 * @throws ValidationException
	 */
	@Override
	public void IValidatable_validate(int validationConstraints) throws ValidationException
	{
		// Base validations run first, so their failures are reported ahead of any specifier parse
		// error.
		super.IValidatable_validate(validationConstraints);
		try
		{
			getAgentMetricSpecifierValue();
		}
		catch (InvalidRegexException e)
		{
			// This clause stays ahead of the BadlyFormedNameException one so that regex errors
			// keep their own localized message.
			throw new RegexValidationException(e.ILocalizableException_getLocalizableMessage());
		}
		catch (BadlyFormedNameException e)
		{
			throw new ValidationInvalidContentFormatException("Attribute_Specifier_Type_Name");
		}
	}
}
