package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.validate.ValidationException;

/**
 * This graph filter parameter is for filtering data points having an numerical value that is within
 * the specified range of values
 */
public abstract class AGraphTimeSeriesNumericalRangeFilterParameter implements IGraphTimeSeriesFilterParameter {
	
	/**
	 * The Range being used to filter against
	 */
	protected NumericalRange fRange = new NumericalRange(new Double(-Double.MAX_VALUE), new Double(Double.MAX_VALUE));
	
	/**
	 * Invalid Msg for when the lower value of the range is greater than the upper value.
	 */
	protected String fInvalidNumericalRangeMsg = Messages.getString("AGraphTimeSeriesNumericalRangeFilterParameter.GraphTimeSeriesNumericalRangeFilterParameterErrorMsgKey"); //$NON-NLS-1$
	
	/**
	 * Invalid Msg for when the operation of the range is not valid.
	 */
	protected String fInvalidNumericalRangeOperationMsg = Messages.getString("AGraphTimeSeriesNumericalRangeFilterParameter.GraphTimeSeriesNumericalRangeOperationFilterParameterErrorMsgKey"); //$NON-NLS-1$
	
	/**
	 * The flag indicating whether or not this parameter is in an invalid state or not.
	 */
	private boolean fInvalidState = false;
	
	/**
	 * The reason why the parameter is in the invalid state.
	 */
	private int fInvalidStateReason;
	
	/**
	 * These are the values stored in fInvalidStateReason, which is only read while fInvalidState
	 * is true.
	 */
	private static final int INVALID_STRING = 0;
	private static final int INVALID_RANGE = 1;
	private static final int INVALID_OPERATION = 2;
	
	@Override
	public Object getValue() {
		return fRange;
	}
	
	@Override
	public Object getDefaultValue() {
		return new NumericalRange(new Double(-Double.MAX_VALUE), new Double(Double.MAX_VALUE));
	}
	
	@Override
	public String getStringValue() {
		return fRange.toString();
	}

	@Override
	public void setValue(Object v) {
		
		// Other types, including null, are ignored and leave both the range and the invalid flag
		// as they were.
		if(v instanceof NumericalRange) {
			this.setRange((NumericalRange)v);
			fInvalidState = false;
		}
	}
	
	/**
	 * Sets this parameter's range given the operator type and the values of the range
	 * 
	 * @param operator The Operator
	 * @param v1 The value 1
	 * @param v2 The value 2
	 */
	public void setRange(int operator, String v1, String v2) {
		
		/* If between, it is a different value check */
		if(operator == NumericalRange.BETWEEN) {
			
			// Equal bounds are accepted and form a single-point range; only a lower bound greater
			// than the upper is rejected. Example: "5","3" gives INVALID_RANGE, and "3","3" is
			// valid.
			try {
				Number n1 = new Double(v1);
				Number n2 = new Double(v2);
				
				if(n1.doubleValue() > n2.doubleValue()) {
					// On any failure in this method, fRange keeps its previous value; only the
					// flag and the reason change.
					fInvalidState = true;
					fInvalidStateReason = INVALID_RANGE;
				} else {
					fRange = new NumericalRange(n1, n2);
					fInvalidState = false;
				}
				
			} catch(NumberFormatException nfe) {
				fInvalidState = true;
				fInvalidStateReason = INVALID_STRING;
			}
		} else {
			// For single-value operators v2 is never read. An operator outside EQUALS..NOT_EQUALS
			// makes the constructor throw, which is reported as INVALID_OPERATION.
			try {
				Number n1 = new Double(v1);
				NumericalRange range = new NumericalRange(operator, n1);
				fRange = range;
				fInvalidState = false;
				
			} catch(NumberFormatException nfe) {
				fInvalidState = true;
				fInvalidStateReason = INVALID_STRING;
			
			} catch (NumericalRangeException e) {
				fInvalidState = true;
				fInvalidStateReason = INVALID_OPERATION;
			}
		}
	}
	
	/**
	 * Sets the Numerical Range for this Filter
	 * 
	 * @param range The Numerical Range to use
	 */
	public void setRange(NumericalRange range) {
		// No checks are made here. A BETWEEN range with reversed bounds is accepted and clears any
		// earlier error.
		fRange = range;
		fInvalidState = false;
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
		
		if(fInvalidState) {
			
			ILocalizableMessage prefix = new LocalizedMessage(Messages.getString("AGraphTimeSeriesExpressionFilterParameter.GraphTimeSeriesFilterParameterErrorPrefixKey")); //$NON-NLS-1$
			
			ILocalizableMessage msg = null;
			
			// Each reason maps to one message. The string error reuses the expression parameter's
			// key, and the other two use the fields set at construction.
			if(fInvalidStateReason == INVALID_STRING) {
				msg = new LocalizedMessage(Messages.getString("AGraphTimeSeriesExpressionFilterParameter.GraphTimeSeriesExpressionFilterParameterErrorMsgKey")); //$NON-NLS-1$
			} else if(fInvalidStateReason == INVALID_RANGE) {
				msg = new LocalizedMessage(fInvalidNumericalRangeMsg);
			} else if(fInvalidStateReason == INVALID_OPERATION) {
				msg = new LocalizedMessage(fInvalidNumericalRangeOperationMsg);
			}
			
			throw new ValidationException(prefix, msg);
		}
	}
}
