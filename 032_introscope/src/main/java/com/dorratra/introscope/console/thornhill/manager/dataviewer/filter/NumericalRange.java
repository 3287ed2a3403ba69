package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

/**
 * The Numerical Range class describes a boolean operation happening between a provided number
 * and the provided data.  The available operations are:
 * <ul>
 * 	<li>BETWEEN {Number1} and {Number2}</li>
 * 	<li>EQUALS {Number1}</li>
 * 	<li>GREATER THAN {Number1}</li>
 *  <li>LESS THAN {Number1}</li>
 *  <li>GREATER THAN OR EQUALS TO {Number1}</li>
 *  <li>LESS THAN OR EQUALS TO {Number1}</li>
 *  <li>NOT EQUALS {Number1}</li>
 * </ul>
 */
public class NumericalRange {
	
	/**
	 * BETWEEN Operator
	 */
	public static final int BETWEEN = 0;
	
	/**
	 * EQUALS Operator
	 */
	public static final int EQUALS = 1;
	
	/**
	 * GREATER_THAN Operator
	 */
	public static final int GREATER_THAN = 2;
	
	/**
	 * GREATER_THAN_OR_EQUALS_TO Operator
	 */
	public static final int GREATER_THAN_OR_EQUALS_TO = 3;
	
	/**
	 * LESS_THAN Operator
	 */
	public static final int LESS_THAN = 4;
	
	/**
	 * LESS_THAN_OR_EQUALS_TO Operator
	 */
	public static final int LESS_THAN_OR_EQUALS_TO = 5;
	
	/**
	 * NOT_EQUALS Operator
	 */
	public static final int NOT_EQUALS = 6;
	
	/**
	 * The operator for this object
	 */
	protected final int fOperator;
	
	/**
	 * The first value to operate on
	 */
	private final Number fValue1;
	
	/**
	 * The second value to operate on
	 */
	private final Number fValue2;
	
	/**
	 * Creates a numerical range with the specified operator and value. Throws a NumericalRangeException if
	 * the specified operator requires more than 1 value or is not a valid operator.
	 * 
	 * @param operator The operator
	 * @param value1 The 1st value of the operation
	 * @throws NumericalRangeException If the specified operator requires more than 1 value or is not valid
	 */
	public NumericalRange(int operator, Number value1) throws NumericalRangeException {
		
		// The range test relies on EQUALS through NOT_EQUALS being the contiguous values 1 to 6. A
		// new operator must stay in that block or this test must change. BETWEEN is rejected
		// separately because it needs two values.
		if(operator == NumericalRange.BETWEEN) {
			throw new NumericalRangeException("Cannot pass NumericalRange.BETWEEN as operator for this constructor!"); //$NON-NLS-1$
		} else if(operator < NumericalRange.EQUALS || operator > NumericalRange.NOT_EQUALS) {
			throw new NumericalRangeException("Invalid Operator Value!"); //$NON-NLS-1$
		} else {
			fOperator = operator;
			fValue1 = value1;
			// Single-value operators leave value2 null, so getNumberValue2 returns null for them.
			fValue2 = null;
		}
	}
	
	/**
	 * Creates a numerical range with the BETWEEN operator
	 * 
	 * @param value1 The 1st value of the operation
	 * @param value2 The 2nd value of the operation
	 */
	public NumericalRange(Number value1, Number value2) {
		// No order check is made here. With value1 greater than value2, the range matches nothing.
		fOperator = BETWEEN;
		fValue1 = value1;
		fValue2 = value2;
	}
	
	/**
	 * @return The operator
	 */
	public int getOperator() {
		return fOperator;
	}
	
	/**
	 * @return The Value1
	 */
	public Number getNumberValue1() {
		return fValue1;
	}
	
	/**
	 * @return The Value2
	 */
	public Number getNumberValue2() {
		return fValue2;
	}
	
	@Override
	public String toString() {
		
		StringBuffer buffer = new StringBuffer();
		
		switch(fOperator) {
			case BETWEEN:
				// Only BETWEEN reads fValue2; the other cases ignore it.
				buffer.append(String.format("BETWEEN %s AND %s", fValue1.toString(), fValue2.toString()));
				break;
			case EQUALS:
				buffer.append("EQUALS "); //$NON-NLS-1$
				buffer.append(fValue1.toString());
				break;
			case GREATER_THAN:
				buffer.append("GREATER THAN "); //$NON-NLS-1$
				buffer.append(fValue1.toString());
				break;
			case GREATER_THAN_OR_EQUALS_TO:
				buffer.append("GREATER THAN OR EQUALS TO "); //$NON-NLS-1$
				buffer.append(fValue1.toString());
				break;
			case LESS_THAN:
				buffer.append("LESS THAN "); //$NON-NLS-1$
				buffer.append(fValue1.toString());
				break;
			case LESS_THAN_OR_EQUALS_TO:
				buffer.append("LESS THAN OR EQUALS TO "); //$NON-NLS-1$
				buffer.append(fValue1.toString());
				break;
			case NOT_EQUALS:
				buffer.append("NOT EQUALS "); //$NON-NLS-1$
				buffer.append(fValue1.toString());
				break;
		}
		
		return buffer.toString();
	}
	
	/**
	 * @param num The Number to check
	 * @return true if the specified number matches the criteria
	 */
	public boolean isWithinRange(Number num) {
		
		// All comparisons use doubleValue, so Long values beyond 2^53 lose precision. BETWEEN is
		// inclusive at both ends: 3 to 5 accepts 3 and 5. A NaN input fails every operator except
		// NOT_EQUALS, which returns true.
		switch(fOperator) {
			case BETWEEN:
				
				if(num.doubleValue() >= fValue1.doubleValue() && num.doubleValue() <= fValue2.doubleValue()) {
					return true;
				} else {
					return false;
				}
			case EQUALS:
				
				if(num.doubleValue() == fValue1.doubleValue()) {
					return true;
				} else {
					return false;
				}
			case GREATER_THAN:
				
				if(num.doubleValue() > fValue1.doubleValue()) {
					return true;
				} else {
					return false;
				}
			case GREATER_THAN_OR_EQUALS_TO:
				
				if(num.doubleValue() >= fValue1.doubleValue()) {
					return true;
				} else {
					return false;
				}
			case LESS_THAN:
				
				if(num.doubleValue() < fValue1.doubleValue()) {
					return true;
				} else {
					return false;
				}
			case LESS_THAN_OR_EQUALS_TO:
				
				if(num.doubleValue() <= fValue1.doubleValue()) {
					return true;
				} else {
					return false;
				}
			case NOT_EQUALS:
				
				if(num.doubleValue() != fValue1.doubleValue()) {
					return true;
				} else {
					return false;
				}
		}
		
		// Reached only for an operator outside 0..6, which the constructors never set.
		return false;
	}
}
