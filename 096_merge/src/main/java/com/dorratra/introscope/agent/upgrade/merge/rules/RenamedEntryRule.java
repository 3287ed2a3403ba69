package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.profile.Key;

public class RenamedEntryRule extends ARule
{
	/**
	 * Stays null when built with the two-argument constructor.
	 */
	private Key fRenamedKey;

	/**
	 * Default Constructor for the rule
	 * 
	 * @param aType - the type of the file
	 * @param aKey - the property name
	 */
	public RenamedEntryRule(IRulesEngine.MergeableType aType, String aKey)
	{
		// The rule name is the old key; Rules indexes rename rules by it.
		super(aType, aKey);
	}

	/**
	 * Constructor for the Rename Entry rule
	 * 
	 * @param aType - the type of the file
	 * @param aOldKey - the old entry key
	 * @param aNewKey - the new entry key
	 */
	public RenamedEntryRule(IRulesEngine.MergeableType aType, String aOldKey, String aNewKey)
	{
		this(aType, aOldKey);
		fRenamedKey = new Key(aNewKey, aOldKey);
	}

	public Key getRenamedKey()
	{
		return fRenamedKey;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retValue = false;

		if(this == obj)
		{
			retValue = true;
		}
		else if(obj instanceof RenamedEntryRule)
		{
			RenamedEntryRule otherObj = (RenamedEntryRule)obj;
			// The renamed key is not compared, so rules for the same old key with different new
			// keys are equal.
			retValue = super.equals(otherObj);
		}

		return retValue;
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder("Class: RenameEntryRule");
		strBldr.append("\n" + super.toString())
			   .append("\n\tRenamed: " + fRenamedKey);

		return strBldr.toString();
	}
}
