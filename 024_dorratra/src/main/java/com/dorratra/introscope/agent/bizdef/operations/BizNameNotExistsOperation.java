/*
 * Matches a rule when a named parameter is absent. The six-argument matches returns true for
 * missing inputs, or when looking up the name in the parameter map finds nothing, and false
 * whenever a concrete parameter was supplied. The name-only matches never matches.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

/**
 * Test for absence of the name in the parameter map
 *
 */

// Matches when the parameter name does not exist
public class BizNameNotExistsOperation implements IBizAction
{

	private final String fName = "NAME_NOT_EXISTS_OPERATION";
	private	IBizOperationType	fType;

	public BizNameNotExistsOperation (IBizOperationType type)
	{
		fType = type;
	}
	
	/**
	 * A null parameter counts as absence. Only the shared placeholder
	 * BizUndefinedOperation.kUndefinedNameCheck triggers a map lookup; any other object means a
	 * name already matched, so the result is false.
	 */
	public boolean matches (Object 							parameter, 
							BizDefEncapsulatedPattern 		name, 
							BizDefEncapsulatedPattern 		pattern,
							CaseSensitiveMap 				parameterMap, 
							boolean 						caseSensitivity,
							boolean 						caseSensitivityValue)
	{
		if (name == null || parameterMap == null)
			return true;
			
		if (parameter == null)
			return true;
		if (parameter == BizUndefinedOperation.kUndefinedNameCheck)
		{
			if (name != null && parameterMap != null)
			{
				if (parameterMap.get (name, caseSensitivity, caseSensitivityValue) == null)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitiveValue)
	{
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
	
	/**
	 * Equality compares toString results, so every instance of this class is equal to every other.
	 */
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
