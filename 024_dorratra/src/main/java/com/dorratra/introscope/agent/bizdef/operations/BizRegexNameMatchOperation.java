package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.regex.Pattern;

/**
 * Matches parameter names in the parameter map against a regular expression.
 */
public class BizRegexNameMatchOperation extends AbstractRegexOperation implements IBizNameType
{
	private final String fName = "REGEX_NAME_OPERATION";
	
	private IBizOperationType		 	fType;

	
	public BizRegexNameMatchOperation (IBizOperationType type)
	{
		fType = type;
	}
	
	/**
	 * Returns the map's list of entries whose names match the regex, or null when the name, the
	 * map or the compiled pattern is missing.
	 */
	public java.util.List matches (BizDefEncapsulatedPattern	name,
					 CaseSensitiveMap 						parameterMap, 
					 boolean 								caseSensitivity, boolean caseSensitivityValue)
	{
		if (name != null && parameterMap != null)
		{
			String nameString = name.getReplacedPattern();
			
			if (!caseSensitivity)
			{
				// Case-insensitive mode compiles the replaced pattern with the case-insensitive
				// flag set.
				nameString = "(?iu)" + nameString;
			}
			Pattern patternMatcher = getPattern (nameString);
			
			if (patternMatcher == null)
				return null;
			
			return parameterMap.get (name, caseSensitivity, caseSensitivityValue, patternMatcher);
		}
		
		return null;
	}

	public IBizOperationType getType ()
	{
		return fType;
	}
	
	public String toString()
	{
		return fName;
	}
	
	/**
	 * IMPORTANT! This hashcode must work and be equal to the
	 * hashcode of any other BizRegexNameMatchOperation.
	 */
	public boolean equals (Object other)
	{
		if (other == null)
			return false;
		
		return this.toString().equals (other.toString());
	}
	
	/**
	 * Must be equal to hashcode of other BizRegexNameMatchOperation.
	 */
	public int hashCode ()
	{
		return this.toString().hashCode();
	}

}
