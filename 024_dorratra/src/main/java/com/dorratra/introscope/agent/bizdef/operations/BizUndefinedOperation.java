package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.ArrayList;

/**
 *
 * This is for handling the backside of the AND condition.
 * The name test logic will return a list of elements matching the pattern.
 * However, if the name test is not defined, this logic resolves it to a placeholder entry, implying that the logic will succeed
 */
public class BizUndefinedOperation implements IBizAction, IBizNameType
{
	private final String fName = "UNDEFINED_OPERATION";

	private IBizOperationType		fType;
	/**
	 * Identity sentinel compared with ==. It tells value operations to look the name up in the map
	 * themselves.
	 */
	public final static Object kUndefinedNameCheck = new Object ();
	/**
	 * One list is shared by every call to the list-returning matches, so callers must not modify
	 * it.
	 */
	private final static ArrayList kUndefinedNameCheckList;
	static
	{
		kUndefinedNameCheckList = new ArrayList (1);
		kUndefinedNameCheckList.add (kUndefinedNameCheck);
	}

	public BizUndefinedOperation (IBizOperationType	type)
	{
		fType	= type;
	}

	/**
	 * An undefined test always passes, so an AND with an undefined side reduces to its other side.
	 */
	public boolean matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitiveValue)
	{
		return true;
	}

	public boolean matches (Object						parameter,
							BizDefEncapsulatedPattern 	name,
							BizDefEncapsulatedPattern 	pattern,
							CaseSensitiveMap 			parameterMap,
							boolean 					caseSensitiveName,
							boolean 					caseSensitiveMode)
	{
		return true;
	}

	public IBizOperationType getType ()
	{
		return fType;
	}

	public java.util.List matches (BizDefEncapsulatedPattern	name,
							 CaseSensitiveMap 						parameterMap,
							 boolean 								caseSensitivity, boolean valueCaseSensitivity)
	{
		// A null map still fails the name test. Otherwise the sentinel list lets the value tests
		// run.
		return (parameterMap == null) ? (null) : (kUndefinedNameCheckList);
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
