/*
 * Tests that a parameter's value differs from a pattern taken literally, with optional case
 * folding. The six-argument matches resolves the value through the static findValue, which
 * BizRegexValueMatchOperation and BizSimpleMatchValueOperation also call, then compares it with
 * the plain or lowercased pattern text. A missing name, pattern, map or value yields false rather
 * than true, so absence never counts as "not equal".
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

/**
 * Tests for inequality in parameter name and/or value pair in parameter map.
 *
 */
public class BizNotEqualOperation implements IBizAction
{

	private final String 		fName = "NOT_EQUALS_OPERATION";
	private final IBizOperationType 	fType;
	
	public BizNotEqualOperation (IBizOperationType type)
	{
		fType = type;
	}

	public IBizOperationType getType ()
	{
		return fType;
	}
	
	/**
	 * Pattern text is compared whole, not as a regex. In case-insensitive mode both sides are
	 * lowercased, so the value "ABC" against the pattern "abc" gives false.
	 */
	public boolean matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitivity)
	{
		if (pattern != null)
		{
			String patternString = pattern.getPattern();

			if (!caseSensitivity)
			{
				patternString = pattern.getLowercaseOnlyPattern();
			}
			String valueString = value;
			if (!caseSensitivity)
				valueString = valueString.toLowerCase();
			return !patternString.equals(valueString);
		}
		return false;
	}

	public boolean matches (Object 							parameter, 
							BizDefEncapsulatedPattern 		name,
							BizDefEncapsulatedPattern 		pattern,
							CaseSensitiveMap 				parameterMap, 
							boolean 						caseSensitiveName,
							boolean 						caseSensitiveValue)
	{
		if (name == null || pattern == null || parameterMap == null)
			return false;
			
		String value = BizNotEqualOperation.findValue (parameter, name, parameterMap, caseSensitiveName, caseSensitiveValue);
		if (value == null)
			return false;
		
		String patternString = pattern.getPattern();

		if (!caseSensitiveValue)
		{
			patternString = pattern.getLowercaseOnlyPattern();
		}
		
		if (caseSensitiveValue)
			return !value.equals (patternString);
		else
			return !value.toLowerCase().equals (patternString);
	}

	/**
	 * Resolves the value to compare. The placeholder kUndefinedNameCheck means the name is looked
	 * up in the map; any other object is used as is. A String[] yields its first element, a String
	 * yields itself, and anything else yields null.
	 */
	static String findValue (Object parameter, BizDefEncapsulatedPattern name, CaseSensitiveMap parameterMap, boolean caseSensitiveName, boolean caseSensitiveValue)
	{
			Object result = parameter;
			
			if (result != null && result == BizUndefinedOperation.kUndefinedNameCheck)
			{
				result = parameterMap.get (name, caseSensitiveName, caseSensitiveValue);
			}

			if (result == null)
				return null;
				
			if (result instanceof String[])
			{
				String[] valueList = (String[]) result;

				return valueList [0];
			}
			else if (result instanceof String)
			{
				return result.toString();
			}
			else
				return null;
	}
	
	public String toString()
	{
		return fName;
	}
	
	public boolean equals (Object other)
	{
		if (other == null)
			return false;
		
		return this.toString().equals (other.toString());
	}
	
	public int hashCode ()
	{
		return this.toString().hashCode();
	}
	
}
