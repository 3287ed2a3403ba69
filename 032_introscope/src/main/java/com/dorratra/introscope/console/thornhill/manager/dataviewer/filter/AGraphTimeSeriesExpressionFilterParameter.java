package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.validate.ValidationException;

import java.util.regex.PatternSyntaxException;

/**
 * This graph filter parameter is for filtering on the string value of the data points.
 * A RegEx String is expected as the filter string value.
 */
public abstract class AGraphTimeSeriesExpressionFilterParameter implements IGraphTimeSeriesFilterParameter {
	
	/**
	 * The passes Filter String
	 */
	protected String fFilterString = "(.*)"; //$NON-NLS-1$
	
	@Override
	public String getStringValue() {
		return fFilterString;
	}

	@Override
	public Object getValue() {
		return fFilterString;
	}

	@Override
	public void setValue(Object v) {
		// v must not be null. Any non-String is stored as its toString text, so its validity is
		// only checked later by IValidatable_validate.
		fFilterString = v.toString();
	}

	@Override
	public Object getDefaultValue() {
		return "(.*)"; //$NON-NLS-1$
	}

	/**
	 * @return The localizable message object to use for the prefix in the graph parameter error message
	 */
	protected ILocalizableMessage getGraphTimeSeriesFilterParameterErrorPrefixMessage() {
		return new LocalizedMessage(Messages.getString("AGraphTimeSeriesExpressionFilterParameter.GraphTimeSeriesFilterParameterErrorPrefixKey")); //$NON-NLS-1$
	}

	/**
	 * @return The localizable message object to use for the body in the error message
	 */
	protected ILocalizableMessage getGraphTimeSeriesExpressionFilterParameterErrorMessage() {
		return new LocalizedMessage(Messages.getString("AGraphTimeSeriesExpressionFilterParameter.GraphTimeSeriesExpressionFilterParameterErrorMsgKey")); //$NON-NLS-1$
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
		
		ILocalizableMessage prefix = getGraphTimeSeriesFilterParameterErrorPrefixMessage();
		ILocalizableMessage msg = getGraphTimeSeriesExpressionFilterParameterErrorMessage();
		
		// An empty expression is rejected, even though it would compile as a regex.
		if(fFilterString.length() == 0) {
			throw new ValidationException(prefix, msg);
		}
		
		// Matching against an empty string forces the expression to compile. The match result is
		// discarded; only a syntax error matters. Example: "(.*" fails and "(.*)" passes.
		try {
			"".matches(fFilterString); //$NON-NLS-1$
		} catch(PatternSyntaxException pse) {
			throw new ValidationException(prefix, msg);
		}
	}
}
