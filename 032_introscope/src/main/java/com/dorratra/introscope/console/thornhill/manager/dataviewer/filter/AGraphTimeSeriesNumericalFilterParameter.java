package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.validate.ValidationException;

/**
 * This graph filter parameter is for filtering data points having an numerical value that equals the
 * filter value. The filter value is expected to be a Number.
 */
public abstract class AGraphTimeSeriesNumericalFilterParameter implements IGraphTimeSeriesFilterParameter {
	
	/**
	 * The Value being used to filter against
	 */
	protected Number fValue = new Double(0);
	
	/**
	 * The flag indicating whether or not this parameter is in an invalid state or not.
	 */
	private boolean fInvalidState = false;
	
	@Override
	public String getStringValue() {
		return fValue.toString();
	}
	
	@Override
	public Object getDefaultValue() {
		return new Double(0);
	}

	@Override
	public Object getValue() {
		return fValue;
	}

	@Override
	public void setValue(Object v) {
		
		// Any Number subtype is kept as given; only String input is converted, and always to
		// Double.
		if(v instanceof Number) {
			fValue = (Number)v;
			fInvalidState = false;
		} else if(v instanceof String) {
			
			try {
				Double test = new Double((String)v);
				fValue = test;
				fInvalidState = false;
			} catch(NumberFormatException nfe) {
				// On a bad string the last good value stays in fValue, so getValue still returns
				// it while validation fails. Example: setting "abc" after 5 keeps 5.
				fInvalidState = true;
			}
			
		} else {
			// Null and other types mark the parameter invalid rather than being ignored.
			fInvalidState = true;
		}
	}

	/**
	 * Validate this graph parameter at the default validation level
	 */
	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0);
	}

	/**
	 * Validate this parameter, with the specified validation constraint flags
	 * 
	 * @param validationConstraintFlags The Validation Constraint Flags
	 */
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
		
		// Reuses the expression parameter's message keys for the error text.
		if(fInvalidState) {
			
			ILocalizableMessage prefix = new LocalizedMessage(Messages.getString("AGraphTimeSeriesExpressionFilterParameter.GraphTimeSeriesFilterParameterErrorPrefixKey")); //$NON-NLS-1$
			ILocalizableMessage msg = new LocalizedMessage(Messages.getString("AGraphTimeSeriesExpressionFilterParameter.GraphTimeSeriesExpressionFilterParameterErrorMsgKey")); //$NON-NLS-1$
			
			throw new ValidationException(prefix, msg);
		}
	}
}
