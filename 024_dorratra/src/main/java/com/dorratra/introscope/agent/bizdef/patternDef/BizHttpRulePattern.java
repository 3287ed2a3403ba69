package com.dorratra.introscope.agent.bizdef.patternDef;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.IBizParameter;
import com.dorratra.introscope.agent.bizdef.IBizParameterSet;
import com.dorratra.introscope.agent.bizdef.IBizParameterType;
import com.dorratra.introscope.agent.bizdef.IBizRulePattern;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.operations.BizNameExistsOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizNameNotExistsOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizNotEqualOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizRegexNameMatchOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizRegexValueMatchOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizSimpleMatchValueOperation;
import com.dorratra.introscope.agent.bizdef.operations.BizUndefinedOperation;
import com.dorratra.introscope.agent.bizdef.operations.IBizAction;
import com.dorratra.introscope.agent.bizdef.operations.IBizNameType;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

/**
 * There exist as one instantiation of this class per component in a business transaction.
 * A component will generate several BizHttpRulePattern's if several parameter rule can be defined for each component
 */
public final class BizHttpRulePattern implements IBizRulePattern {

	private long fId ; // id of the rule

	private BizDefEncapsulatedPattern fName;

	private IBizParameterType fType;

	private BizDefEncapsulatedPattern fPattern;

	private IBizOperationType fAction;

	private IBizAction fActionOperation;

	private boolean fIsNotExistNameOperation;

	private IBizOperationType fNameType;

	private IBizNameType fNameTypeOperation;
	
	private boolean fIsBizRegexNameMatchOperation;

	private boolean fCaseSensitiveValue;

	private boolean fCaseSensitiveName;

	private String cachedStringValue;

    public BizHttpRulePattern() {
		this(null, null, null, null, null, true, true);
	}

	public BizHttpRulePattern(String name, IBizParameterType type,
		String pattern, IBizOperationType action, IBizOperationType nameType) {
		this(name, type, pattern, action, nameType, true, true);
	}

    public BizHttpRulePattern(String name, IBizParameterType type,
			String pattern, IBizOperationType action, IBizOperationType nameType, boolean caseSensitiveName, boolean caseSensitiveValue)
    {
		fName = new BizDefEncapsulatedPattern(name);
		fType = type;
		fPattern = new BizDefEncapsulatedPattern(pattern);
		fAction = action;
		// The action name chooses the matching strategy here and in setAction. Names that are not
		// recognised fall back to a simple value match.
		fActionOperation = (fAction != null) ? getActionOperation(fAction) : null;
		// Cached because it decides the result when the parameter type is absent, and again when
		// the name lookup finds nothing.
		fIsNotExistNameOperation = (fActionOperation instanceof BizNameNotExistsOperation) ? true : false;
		fNameType = nameType;
		fNameTypeOperation = (fNameType != null) ? getNameTypeOperation(fNameType) : null;
		fIsBizRegexNameMatchOperation = (fNameTypeOperation instanceof BizRegexNameMatchOperation) ? true : false;
		fCaseSensitiveName = caseSensitiveName;
		fCaseSensitiveValue = caseSensitiveValue;
		fId = toString().hashCode(); // get the id of this rule
		// hashCode and equals read this cache, so every setter that changes a rendered field must
		// refresh it.
		cachedStringValue = toString();
	}

	/**
	 * @returns the id of the current object.
	 */
	public long getId() {
		return fId;
	}

	public String getName() {
		return fName.getPattern();
	}

	public void setName(String name) {
		fName = new BizDefEncapsulatedPattern(name);
		cachedStringValue = toString();
	}

	public IBizParameterType getType() {
		return fType;
	}

	public void setType(IBizParameterType type) {
		fType = type;
		cachedStringValue = toString();
	}

	public String getPattern() {
		return fPattern.getPattern();
	}

	public void setPattern(String pattern) {
		fPattern = new BizDefEncapsulatedPattern(pattern);
		cachedStringValue = toString();
	}

	public IBizOperationType getAction() {
		return fAction;
	}

	public void setAction(IBizOperationType action) {
		fAction = action;
		fActionOperation = (fAction != null) ? getActionOperation(fAction) : null;
		fIsNotExistNameOperation = (fActionOperation instanceof BizNameNotExistsOperation) ? true : false;
		cachedStringValue = toString();
	}

	public IBizOperationType getNameType() {
		return fNameType;
	}

	public void setNameType(IBizOperationType nameType) {
		fNameType = nameType;
		fNameTypeOperation = (fNameType != null) ? getNameTypeOperation(fNameType) : null;
		fIsBizRegexNameMatchOperation = (fNameTypeOperation instanceof BizRegexNameMatchOperation) ? true : false;
		cachedStringValue = toString();
	}

	public boolean getCaseSensitiveName() {
		return fCaseSensitiveName;
	}

	public boolean getCaseSensitiveValue() {
		return fCaseSensitiveValue;
	}

	/**
	 * Relies on IBizOperationType.equals accepting a String name. The final branch makes simple
	 * value match the default.
	 */
	public IBizAction getActionOperation(IBizOperationType type) {
		if (type.equals("SIMPLE_MATCH_VALUE_OPERATION")) {
			return new BizSimpleMatchValueOperation(type);
		} else if (type.equals("NAME_NOT_EXISTS_OPERATION")) {
			return new BizNameNotExistsOperation(type);
		} else if (type.equals("NOT_EQUALS_OPERATION")) {
			return new BizNotEqualOperation(type);
		} else if (type.equals("REGEX_VALUE_OPERATION")) {
			return new BizRegexValueMatchOperation(type);
		} else if (type.equals("UNDEFINED_OPERATION")) {
			return new BizUndefinedOperation(type);
		} else {
			return new BizSimpleMatchValueOperation(type);
		}
	}

	/**
	 * Names that are not recognised default to a literal name-exists lookup.
	 */
	public IBizNameType getNameTypeOperation(IBizOperationType type) {
		if (type.equals("LITERAL_NAME_OPERATION")) {
			return new BizNameExistsOperation(type);
		} else if (type.equals("REGEX_NAME_OPERATION")) {
			return new BizRegexNameMatchOperation(type);
		} else if (type.equals("UNDEFINED_OPERATION")) {
			return new BizUndefinedOperation(type);
		} else {
			return new BizNameExistsOperation(type);
		}
	}

	/**
	 * Match is an important method for a rule. This method answers questions
	 * like: is 'name' equal to 'value' 'pattern' type 'type'.
	 */
	public final boolean matches(IBizParameterSet bizParameterSet)
        throws UnsupportedEncodingException
    {
        IBizParameter bizParameter = null;
		// check if paramSet is for http url or post
		bizParameter = bizParameterSet.get(fType);
		// With no parameter of this rule's type, the rule holds only for a name-not-exists action.
		if (bizParameter == null)
        {
              return fIsNotExistNameOperation;
		}
		else
        {
			// A non-null single value takes precedence, and the value map is not consulted.
			if (bizParameter.getValue() != null)
            {
				// work with single parameter
				// if match is good then return true
				// else return false;
                return workWithSingleParameter(bizParameter);
			}
			else
            {
                // get the parameter for matching named operation, subclass dependent
                CaseSensitiveMap parameterMap = bizParameter.getValues();
                List parameters = getParameterMatchingNameOperation(parameterMap);
                // For not-exists, only a null list means the name is absent; an empty list returns
                // false.
                if (fIsNotExistNameOperation)
                {
                    if (parameters == null) {
                        return true;
                    } else {
                        // either it fails it will continue to the next rule, or will be a finished business
                        return false;
                    }
                } else
                  if (parameters == null)
                  {
                      // An empty list skips the loop below and also gives false.
                      return false;
                  }
				// iterate through httpParameters and find matches
                for (Object parameter : parameters)
				{
					// The first parameter that satisfies the action makes the whole rule match.
					if ( fActionOperation.matches(parameter, fName,fPattern, parameterMap, fCaseSensitiveName, fCaseSensitiveValue) )
					{
						return true;
					}
				}
				// if no match can be found then return false
				return false;
			}
		}
	}

    /**
     * @param parameterMap key/value pair of the parameter
     * @return list of parameter matching the name passed to the rule
     */
    private List getParameterMatchingNameOperation(CaseSensitiveMap parameterMap) {
        return fNameTypeOperation.matches(fName,parameterMap, fCaseSensitiveName, fCaseSensitiveValue);
    }

    private boolean workWithSingleParameter(IBizParameter bizParameter){
		// A single value with no name never matches.
		if (bizParameter.getName() == null) {
			return false;
		}
		// single values are only matched for PATH, HOST and PORT types
		if (!fType.equals("PATH") &&
			!fType.equals("HOST") &&
			!fType.equals("PORT") 
		) {
			// A single value under any other type, such as POST or a query type, never matches.
			return false;
		}
		// Only the pattern and the value are compared; the rule's name plays no part here.
		return fActionOperation.matches(fPattern, bizParameter.getValue(), fCaseSensitiveValue);
		
	}
	
	/**
	 * Sums the rendered lengths of name, type, pattern and action; name type and case flags are
	 * left out. For example, renderings of 4, 4, 6 and 20 characters give 34.
	 */
	public int getLength() {
		int length = 0;
		if (fName != null) {
			length += fName.toString().length();
		}
		if (fType != null) {
			length += fType.toString().length();
		}
		if (fPattern != null) {
			length += fPattern.toString().length();
		}
		if (fAction != null) {
			length +=  fAction.toString().length();
		}
		return length;
	}

	/**
	 * Null fields are omitted, but both case flags are always appended. This text feeds the id,
	 * the hash, equality and the owning set's rendering.
	 */
	public String toString()
    {
		StringBuilder buffer = new StringBuilder("");
		if (fName != null) {
			buffer.append("Pattern Name = ");
			buffer.append(fName.toString());
			buffer.append(",");
		}
		if (fPattern != null) {
			buffer.append("Pattern Value = ");
			buffer.append(fPattern.toString());
			buffer.append(",");
		}
		if (fType != null) {
			buffer.append("Pattern Type =");
			buffer.append(fType.toString());
			buffer.append(",");
		}
		if (fNameType != null) {
			buffer.append("Pattern NameType Operation = ");
			buffer.append(fNameType.toString());
			buffer.append(",");
		}
		if (fAction != null) {
			buffer.append("Pattern Action Operation = ");
			buffer.append(fAction.toString());
			buffer.append(",");
		}
		buffer.append("Pattern Case Sensitive Name = ");
		buffer.append(fCaseSensitiveName);
		buffer.append(",Pattern Case Sensitive Value = ");
		buffer.append(fCaseSensitiveValue);
		return buffer.toString();
	}

	public int hashCode() {
		return cachedStringValue.hashCode();
	}

	public boolean equals(Object o) {
		// A rule equals another rule with the same rendering, and also its own rendering as a String.
		if (o instanceof BizHttpRulePattern) {
			return cachedStringValue.equals(((BizHttpRulePattern) o).cachedStringValue);
		}
		return cachedStringValue.equals(o);
	}
	

}
