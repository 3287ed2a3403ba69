package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.ArrayList;

/**
 * Tests for the existence of the name in the parameter map.
 */
public class BizNameExistsOperation implements IBizNameType
{
	private final String fName = "LITERAL_NAME_OPERATION";
	
	private IBizOperationType		 	fType;

	
	public BizNameExistsOperation (IBizOperationType type)
	{
		fType = type;
	}
	
	/**
	 * Returns a one-element list holding what the map lookup found, or null (never an empty list)
	 * when the name is absent or either argument is null.
	 */
	public java.util.List matches (BizDefEncapsulatedPattern	name,
						   		   CaseSensitiveMap 		parameterMap, 
						   		   boolean 					caseSensitivity,
						   		   boolean 	valueSensitivity)
	{
		if (name != null && parameterMap != null)
		{
			Object retval = parameterMap.get (name, caseSensitivity, valueSensitivity);
			if (retval != null)
			{
				ArrayList matchedKey = new ArrayList(1);
				matchedKey.add(retval);
				return matchedKey;
			}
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
	 * Equality is based on the operation name, so all
	 * BizNameExistsOperation instances are equal.
	 */
	public boolean equals (Object other)
	{
		if (other == null)
			return false;
		
		// Any object whose toString() yields the same name compares equal, even of another class,
		// so hashCode hashes that same name.
		return this.toString().equals (other.toString());
	}
	
	/**
	 * Must be equal to hashcode of other BizNameExistsOperation.
	 */
	public int hashCode ()
	{
		return this.toString().hashCode();
	}

}
