package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

import com.dorratra.util.validate.ValidationException;

/**
 * Defaults to true, matching getDefaultValue. Validation never fails for this type, since any
 * Boolean is a legal value.
 */
public abstract class AGraphTimeSeriesBooleanFilterParameter implements IGraphTimeSeriesFilterParameter {
	protected boolean fValue = true;
	
	@Override
	public String getStringValue() {
		
		// Upper-case text, unlike Boolean.toString, which gives "true" or "false".
		if(fValue) {
			return "TRUE";
		} else {
			return "FALSE";
		}
	}

	@Override
	public Object getValue() {
		return new Boolean(fValue);
	}

	@Override
	public Object getDefaultValue() {
		return Boolean.TRUE;
	}

	@Override
	public void setValue(Object v) {
		
		// Non-Boolean input, including null, is ignored and the previous value is kept.
		if(v instanceof Boolean) {
			fValue = ((Boolean)v).booleanValue();
		}
	}

	/**
	 * Validate this parameter at the default validation level
	 * 
	 * @throws ValidationException If this parameter does not pass validation
	 */
	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0);
	}

	/**
	 * Validate this parameter, with the specified validation constraint flags
	 * 
	 * @param validationConstraintFlags The Validation Constraint Flags
	 * @throws ValidationException If this parameter does not pass validation
	 */
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
		
	}
	
}
