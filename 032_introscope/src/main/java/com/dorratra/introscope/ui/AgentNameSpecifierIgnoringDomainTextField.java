package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.util.validate.RegexValidationException;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationInvalidContentFormatException;
import com.dorratra.wilyassert.Assertion;

/** A text field that manages an IAgentNameSpecifierIgnoringDomain value. */
public class AgentNameSpecifierIgnoringDomainTextField extends WilyTextField
{
	/** Serial version UID for preventing compiler warnings. */
    private static final long serialVersionUID = -9005802535244630942L;
	
	/**
     * A text field that manages an IAgentNameSpecifierIgnoringDomain value.
	 */
	protected AgentNameSpecifierIgnoringDomainTextField()
	{
		// Every instance needs IGenericServices, so this constructor only asserts as unimplemented
		// instead of building a field without them.
		Assertion.unimplemented("Must at least specify GenericServices");
	}
	
	/**
     * A text field that manages an IAgentNameSpecifierIgnoringDomain value.
	 * 
	 * @param genericServices
	 * 	the set of common services used by this text field
	 */
	public AgentNameSpecifierIgnoringDomainTextField(IGenericServices genericServices)
	{
		super(genericServices);
	}
	
	/**
     * A text field that manages an IAgentNameSpecifierIgnoringDomain value.
	 * 
	 * @param genericServices
	 *            the set of common services used by this text field
	 * @param initialValue
     *            the initial IAgentNameSpecifierIgnoringDomain for the field
	 */
	public AgentNameSpecifierIgnoringDomainTextField(IGenericServices genericServices, IAgentNameSpecifierIgnoringDomain initialValue)
	{
		super(genericServices);
		// The initial value is applied after the base field is built; a null initial value leaves
		// the field's text null.
		setAgentNameSpecifierValue(initialValue);
	}
	
	/**
     * A text field that manages an IAgentNameSpecifierIgnoringDomain value.
	 * 
	 * @param genericServices
	 *            the set of common services used by this text field
	 * @param initialValue
     *            the initial IAgentNameSpecifierIgnoringDomain for the field
	 * @param columns
	 *            the number of columns wide to display the field
	 */
	public AgentNameSpecifierIgnoringDomainTextField(IGenericServices genericServices, IAgentNameSpecifierIgnoringDomain initialValue, int columns)
	{
		super(genericServices, columns);
		setAgentNameSpecifierValue(initialValue);
	}
	
    /** The key used to write and read the contents of this field to state. */
    private static String kWilyAgentNameSpecifierTextFieldContentsStateKey = "WilyAgentNameSpecifierTextField_Contents";
	
	/**
	 * @see com.dorratra.ui.WilyTextField#getContentsStateKey()
	 */
	protected String getContentsStateKey()
	{
		return kWilyAgentNameSpecifierTextFieldContentsStateKey;
	}
	
	/**
	 * @see com.dorratra.ui.WilyTextField#getObjectValue()
	 */
	public Object getObjectValue()
	{
		try
		{
			return getAgentNameSpecifierValue();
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
		// The check is against the concrete class, but the cast is to the interface. The check
		// runs only with assertions enabled, and null passes the cast and clears the field.
		assert value instanceof AgentNameSpecifierIgnoringDomain;

		setAgentNameSpecifierValue((IAgentNameSpecifierIgnoringDomain) value);
	}
	
	/**
	 * Gets the IAgentNameSpecifierIgnoringDomain value currently entered in this text field.
	 * 
     * @return the IAgentNameSpecifierIgnoringDomain value currently entered in this text field.
	 * @throws BadlyFormedNameException
	 */
    public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierValue() throws BadlyFormedNameException
	{
		String text = getText();
		if (text == null)
		{
		    // Null text is parsed as an empty string, so the factory never receives null.
		    text = new String();
		}
        // The value comes from the static factory rather than a constructor. The declared
        // BadlyFormedNameException is how unparseable text reaches getObjectValue and validation.
        return AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(text);
	}
	
	/**
     * Sets the IAgentNameSpecifierIgnoringDomain to show in this text field.
     * 
     * @param ans
     *            the IAgentNameSpecifierIgnoringDomain to to show in this text field
     */
    public void setAgentNameSpecifierValue(IAgentNameSpecifierIgnoringDomain ans)
    {
        // The field shows the agent name specifier URL, which getAgentNameSpecifierValue parses
        // back.
        setText(ans == null ? null : ans.getAgentNameSpecifierURL());
    }
	
	/**
     * Sets the IAgentNameSpecifierIgnoringDomain to show in this text
     * field to display this exact Metric.
     * 
     * @param m
     *            the Metric to show in this text field
     */
    public void setFromMetric(Metric m)
    {
    	// A null metric clears the field. Unlike the text path, no BadlyFormedNameException is
    	// handled here.
    	setAgentNameSpecifierValue(m == null ? null : AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(m.getAgentName()));
    }
	
	/**
	 * Validates this field by making sure that it can reprenset a ANS without throwing a BadlyFormedNameException.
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
			getAgentNameSpecifierValue();
		}
		catch (InvalidRegexException e)
		{
			// This clause stays ahead of the BadlyFormedNameException one so that regex errors
			// keep their own localized message.
			throw new RegexValidationException(e.ILocalizableException_getLocalizableMessage());
		}
		catch (BadlyFormedNameException e)
		{
			throw new ValidationInvalidContentFormatException("Process_Specifier_Type_Name");
		}
	}
}
