package com.dorratra.introscope.agent.bizdef.parameters;

import com.dorratra.introscope.agent.bizdef.IBizParameter;
import com.dorratra.introscope.agent.bizdef.IBizParameterType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;

/**
 * Holds either one string value or a map of values. Each constructor sets the other field to null,
 * so getValue() and getValues() never both return non-null.
 */
public class BizParameter implements IBizParameter {
	
	private String fParameterName; // name of the custom parameter
	
	private IBizParameterType fParameterType; // type of the parameter
	
	private String fParameterResult; // result of the parameter
	
	private CaseSensitiveMap fParameters;

	public BizParameter(String parameterName, String parameterValue,
		String type) {
		// The type name is resolved through BizDefType.getInstance before the main constructor
		// runs.
		this(parameterName, parameterValue, BizDefType.getInstance(type));
	}

	public BizParameter(String parameterName, CaseSensitiveMap parameterValues,
		String type) {
		this(parameterName, parameterValues, BizDefType.getInstance(type));
	}

	public BizParameter(String parameterName, String parameterValue,
		IBizParameterType type) {
		fParameterName = parameterName;
		fParameterResult = parameterValue;
		fParameterType = type;
		fParameters = null;
	}

	public BizParameter(String parameterName, CaseSensitiveMap parameters,
		IBizParameterType type) {
		fParameterName = parameterName;
		fParameterType = type;
		fParameters = parameters;
		fParameterResult = null;
	}

	/**
	 * Returns the name of the BizParameter object.
	 * 
	 */
	public String getName() {
		return fParameterName;
	}

	/**
	 * Returns the type of the BizParameter object.
	 * 
	 */
	final public IBizParameterType getType() {
		return fParameterType;
	}

	// return the string result
	final public String getValue() {
		return fParameterResult;
	}

	/**
	 * Returns the value of the BizParameter object associated with the
	 * specified key.
	 * 
	 */
	public String getValue(String key) {
		// Gives null for a single-value parameter, an absent key, or a value that is neither
		// String nor String[]. For a String[] only the first element is returned.
		if (fParameters != null) {
			Object obj = fParameters.get(key);
			if (obj instanceof String)
				return (String) obj;
			if (obj instanceof String[])
				return ((String[]) obj)[0];
		}
		return null;
	}

	// return the all fParameters collection
	final public CaseSensitiveMap getValues() {
		return fParameters;
	}

	/**
	 * Convert this parameter object to a string.
	 * 
	 */
	public String toString() {
		// create string buffer
		StringBuilder buffer = new StringBuilder();

		// append various attributes to string
		if (fParameterName != null) {
			buffer.append(new StringBuilder("HttpParameterName=").append(
				fParameterName).append(" ").toString());
		}
		if (fParameterType != null) {
			buffer.append(new StringBuilder("HttpParameterType=").append(
				fParameterType).append(" ").toString());
		}
		if (fParameterResult != null) {
			buffer.append(new StringBuilder("HttpParameterValue=").append(
				fParameterResult).append(" ").toString());
		}
		if (fParameters != null) {
			buffer.append(fParameters.toString());
		}

		// if we have created a valid string, convert to string, otherwise
		// return null
		if (buffer.length() > 0) {
			return buffer.toString();
		} else {
			return null;
		}
	}

	// Check to see if an object equals the current object
	public boolean equals(Object other) {

		// When every field is null, toString returns null, so such a parameter equals no object,
		// itself included.
		if (this.toString() == null || other == null)
			return false;

		// Equality is by rendered text, so any object whose toString gives the same string counts
		// as equal.
		return this.toString().equals(other.toString());
	}

	/**
	 * Hash code for this object.
	 *
	 */
	public int hashCode() {
		// Hashes the same string equals uses, and gives 0 when that string is null.
		String s = toString();
		if (s != null)
			return s.hashCode();
		return 0;
	}
}
