/*
 * Tests whether a parameter value fully matches a regular expression built from the pattern's
 * replaced form. Both matches overloads follow the same steps: reject null input, skip values over
 * the size limit, optionally lowercase the pattern and the value, then get a Matcher from
 * getMatcher and call matches(). The whole value must match, not just a substring. The
 * six-argument form first resolves the value with BizNotEqualOperation.findValue.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.regex.Matcher;

/**
 * Tests for existence of value in the value array which the given name corresponds to in the parameter map.
 *
 */
public class BizRegexValueMatchOperation extends AbstractRegexOperation implements IBizAction
{
	private final String 			fName = "REGEX_VALUE_OPERATION";
	private IBizOperationType		fType;

	public BizRegexValueMatchOperation (IBizOperationType	type)
	{
		fType	= type;
	}

	
	public boolean matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitiveValue)
	{
		if (pattern == null || value == null)
			return false;
		
        String valueString = value;
		
		if (paramValueExceedSize(valueString))
			return false;
		
        String patternString = pattern.getReplacedPattern();

		// Case folding lowercases both the value and the pattern, so in case-insensitive mode the
		// value "ABC" matches the pattern "abc".
		if (!caseSensitiveValue)
		{
			patternString = pattern.getLowercaseReplacedPattern();
            valueString = valueString.toLowerCase();
		}

		Matcher patternMatcher = getMatcher (patternString, valueString);
		
		// A null Matcher is treated as no match.
		if (patternMatcher != null)
			return patternMatcher.matches();
		else
			return false;
	}

	public boolean matches (Object						parameter,
							BizDefEncapsulatedPattern 	name,
							BizDefEncapsulatedPattern 	pattern,
							CaseSensitiveMap 			parameterMap, 
							boolean 					caseSensitiveName,
							boolean 					caseSensitiveMode)
	{
		if (name == null || pattern == null || parameterMap == null)
			return false;
		// When the value comes from a String[], only the first entry is taken, so later values for
		// the same name are never tested.
		String value = BizNotEqualOperation.findValue (parameter, name, parameterMap, caseSensitiveName, caseSensitiveMode);
		if (value == null)
			return false;
		
		if (paramValueExceedSize(value))
			return false;
			
		String patternString = pattern.getReplacedPattern();

		if (!caseSensitiveMode)
		{
			patternString = pattern.getLowercaseReplacedPattern();
			value = value.toLowerCase();
		}
		
		Matcher patternMatcher = getMatcher (patternString, value);
		
		if (patternMatcher != null)
			return patternMatcher.matches();
		else
			return false;
	}

	public IBizOperationType getType ()
	{
		return fType;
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
